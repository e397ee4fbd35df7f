/*
 * Builds a FleetApi on the shared Retrofit setup; if no client is passed, each call makes a new
 * default one.
 */
package ai.valbevo.scout.net

import okhttp3.OkHttpClient

object FleetClientFactory {
    fun create(
        baseUrl: String,
        client: OkHttpClient = ScoutClientFactory.httpClient()
    ): FleetApi = ScoutClientFactory.retrofit(baseUrl, client).create(FleetApi::class.java)
}
