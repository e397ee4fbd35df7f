/*
 * Retrofit endpoints for the fleet. The read call returns a parsed FleetState. Both writes return
 * a bare Response, so the caller checks the HTTP status.
 */
package ai.valbevo.scout.net

import ai.valbevo.scout.model.FleetState

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface FleetApi {
    @GET("api/v1/fleet")
    suspend fun fleet(): FleetState

    @POST("api/v1/fleet/route")
    suspend fun setRoute(@Body body: RouteBody): Response<Unit>

    @POST("api/v1/fleet/autonomy")
    suspend fun setAutonomy(@Body body: AutonomyBody): Response<Unit>
}
