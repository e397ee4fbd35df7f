/*
 * Retrofit interface for one robot's HTTP API under api/v1, with every call a suspend function.
 * Calls typed with a model throw HttpException on a non-2xx status. Calls typed Response hand the
 * status to the caller. Request bodies are the small data classes in this package.
 */
package ai.valbevo.scout.net

import ai.valbevo.scout.model.AutonomyState
import ai.valbevo.scout.model.BehaviorsState
import ai.valbevo.scout.model.ClipMeta
import ai.valbevo.scout.model.ClipsResponse
import ai.valbevo.scout.model.RecordingStartResponse
import ai.valbevo.scout.model.RobotInfo
import ai.valbevo.scout.model.RobotStatus
import ai.valbevo.scout.model.SentryState
import ai.valbevo.scout.model.Streams

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ScoutApi {

    @GET("api/v1/status")
    suspend fun status(): RobotStatus

    @GET("api/v1/info")
    suspend fun info(): RobotInfo

    @GET("api/v1/streams")
    suspend fun streams(): Streams

    /**
     * limit is sent as 100 unless given; a null before is left out of the query string entirely.
     */
    @GET("api/v1/clips")
    suspend fun clips(
        @Query("limit") limit: Int = 100,
        @Query("before") before: Double? = null
    ): ClipsResponse

    @GET("api/v1/clips/{id}/thumbnail")
    suspend fun clipThumbnail(@Path("id") id: String): Response<ResponseBody>

    @GET("api/v1/clips/{id}/download")
    @Streaming
    suspend fun downloadClip(@Path("id") id: String): Response<ResponseBody>

    @DELETE("api/v1/clips/{id}")
    suspend fun deleteClip(@Path("id") id: String): Response<Unit>

    /**
     * Also streamed, so the image bytes stay open until the caller closes them.
     */
    @GET("api/v1/snapshot")
    @Streaming
    suspend fun snapshot(): Response<ResponseBody>

    /**
     * Crash reports use the same client; the caller decides what a failed status means.
     */
    @POST("api/v1/app-crash")
    suspend fun appCrash(@Body body: AppCrashBody): Response<Unit>

    @POST("api/v1/stop")
    suspend fun stop(): Response<Unit>

    @POST("api/v1/tilt")
    suspend fun tilt(@Body body: TiltBody): Response<Unit>

    @POST("api/v1/recover")
    suspend fun recover(): Response<Unit>

    @POST("api/v1/light")
    suspend fun light(@Body body: LightBody): Response<Unit>

    /**
     * Recording start and stop parse their bodies directly, so an error status throws instead of
     * returning a value.
     */
    @POST("api/v1/recordings/start")
    suspend fun recordStart(): RecordingStartResponse

    @POST("api/v1/recordings/stop")
    suspend fun recordStop(): ClipMeta

    @GET("api/v1/sentry")
    suspend fun getSentry(): SentryState

    /**
     * Sentry and behavior setters return the state parsed from the server's reply.
     */
    @POST("api/v1/sentry")
    suspend fun setSentry(@Body body: SentryBody): SentryState

    @GET("api/v1/behaviors")
    suspend fun getBehaviors(): BehaviorsState

    @POST("api/v1/behaviors")
    suspend fun setBehavior(@Body body: BehaviorBody): BehaviorsState

    /**
     * The autonomy, scout mode and follow calls return Response: a non-2xx status arrives as a
     * value, and body() may then be null.
     */
    @GET("api/v1/autonomy")
    suspend fun getAutonomy(): Response<AutonomyState>

    @POST("api/v1/autonomy")
    suspend fun setAutonomy(@Body body: AutonomyBody): Response<AutonomyState>

    @GET("api/v1/scout_mode")
    suspend fun getScoutMode(): Response<ScoutModeState>

    @POST("api/v1/scout_mode")
    suspend fun setScoutMode(@Body body: ScoutModeBody): Response<ScoutModeState>

    @GET("api/v1/follow")
    suspend fun getFollow(): Response<FollowState>

    @POST("api/v1/follow")
    suspend fun setFollowMode(@Body body: FollowBody): Response<FollowState>

    @POST("api/v1/follow/target")
    suspend fun setFollowTarget(@Body body: FollowTargetBody): Response<Unit>

    /**
     * Posts one observation; the ObsAck body is null when the status is not 2xx.
     */
    @POST("api/v1/autonomy/obs")
    suspend fun postAutonomyObs(@Body body: ObsBody): Response<ObsAck>
}
