package ai.valbevo.scout.net

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object FleetClientFactory {
    fun create(
        baseUrl: String,
        client: OkHttpClient = ScoutClientFactory.httpClient()
    ): FleetApi {
        // Retrofit requires the base URL to end with a slash.
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FleetApi::class.java)
    }
}
