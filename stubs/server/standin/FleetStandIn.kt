// Stand-in for the fleet commander (a server that commands robots): api/v1/fleet, /route and
// /autonomy on 127.0.0.1, reading and commanding the robots at the given URLs. See README.
package standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class FleetStandIn(
    private val robotUrls: List<String>,
    private val stations: List<List<Float>> = listOf(listOf(0f, 0f), listOf(2f, 0f), listOf(2f, 2f)),
) {
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Paths answered with HTTP 500, to reach the app's failure paths. */
    val failPaths: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    @Volatile var route = 0
        private set

    private val gson = Gson()
    private val http = OkHttpClient.Builder().callTimeout(2, TimeUnit.SECONDS).build()
    private val lastSeen = mutableMapOf<String, Long>()
    private val server = MockWebServer()

    val port: Int get() = server.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): FleetStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun handle(req: RecordedRequest): MockResponse {
        val body = req.body.readUtf8()
        val line = "${req.method} ${req.path}" + if (body.isNotEmpty()) " $body" else ""
        log += line
        println("fleet: $line")
        if (req.requestUrl!!.encodedPath in failPaths) return json(500, """{"error":"failing on purpose"}""")
        return when ("${req.method} ${req.requestUrl!!.encodedPath}") {
            "GET /api/v1/fleet" -> json(200, gson.toJson(mapOf(
                "route" to route, "field_mode" to "stations", "coord_field" to listOf(-5f, -5f, 5f, 5f),
                "stations" to stations, "robots" to robotUrls.map { robot(it) })))
            "POST /api/v1/fleet/route" -> {
                val station = JsonParser.parseString(body).asJsonObject["station"].asInt
                if (station !in stations.indices) json(400, """{"error":"no station $station"}""")
                else { route = station; json(200, "{}") }
            }
            "POST /api/v1/fleet/autonomy" -> {
                robotUrls.forEach { runCatching { call("POST", "$it/api/v1/autonomy", body) } }
                json(200, "{}")
            }
            else -> json(404, """{"error":"not found"}""")
        }
    }

    /** One robot as the fleet sees it now: its pose and autonomy, or the error reaching it. */
    private fun robot(url: String): Map<String, Any?> {
        val now = System.currentTimeMillis()
        return try {
            val pose = JsonParser.parseString(call("GET", "$url/api/v1/status", null)).asJsonObject["pose"]
            val autonomy = runCatching { JsonParser.parseString(call("GET", "$url/api/v1/autonomy", null)) }.getOrNull()
            synchronized(lastSeen) { lastSeen[url] = now }
            mapOf("url" to url, "pose" to pose, "autonomy" to autonomy, "error" to null, "age_s" to 0f)
        } catch (e: Exception) {
            val seen = synchronized(lastSeen) { lastSeen[url] }
            mapOf("url" to url, "pose" to null, "autonomy" to null, "error" to (e.message ?: "unreachable"),
                "age_s" to seen?.let { (now - it) / 1000f })
        }
    }

    private fun call(method: String, url: String, body: String?): String {
        val req = Request.Builder().url(url).method(method, body?.toRequestBody("application/json".toMediaType())).build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code} from $url")
            return text
        }
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
}
