package ai.valbevo.scout.net

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ScoutClientFactory {
    /** One client per session: REST, the control WebSocket and WebRTC signalling share it. */
    fun httpClient(token: String = ""): OkHttpClient = OkHttpClient.Builder()
        .apply {
            // A non-empty token goes out as a bearer header on every request.
            if (token.isNotEmpty()) addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }
        .build()

    fun create(baseUrl: String, client: OkHttpClient): ScoutApi = retrofit(baseUrl, client).create(ScoutApi::class.java)

    /** Retrofit with Gson over [client]; the robot's and the fleet commander's APIs share it. */
    internal fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit {
        // Retrofit requires the base URL to end with a slash.
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
