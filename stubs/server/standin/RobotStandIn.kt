// Stand-in for the robot (a device that can't be had here): its REST API (api/v1/*), control
// WebSocket (/ws/control) and WHEP/WHIP endpoints, served on 127.0.0.1 by okhttp's MockWebServer.
// It keeps the state that the app's requests set and answers from it. See README.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class RobotStandIn(
    val name: String = "Stand-in Scout",
    val deviceId: String = "standin-1",
) {
    class Clip(val id: String, val startedAt: Double, val durationS: Float, val trigger: String, val data: ByteArray)

    // Settings a run or a test may change.
    @Volatile var policyLoaded = false
    @Volatile var autonomyAvailable = true
    @Volatile var cameraOn = true
    @Volatile var acceptCrashReports = true
    @Volatile var flipped = false
    @Volatile var batteryPct = 87f
    @Volatile var charging = false
    @Volatile var rssiDbm = -52
    /** Holds every REST reply this long, as a slow network would. */
    @Volatile var replyDelayMs = 0L
    /** Paths (e.g. "/api/v1/stop") answered with HTTP 500, to reach the app's failure paths. */
    val failPaths: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Going offline drops every connection and refuses new ones; coming back listens again. */
    @Volatile var offline = false
        set(value) {
            field = value
            if (value) server.shutdown() else listen()
        }

    /** Every command received, one line each ("GET /api/v1/status", "ws {…}"). */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val crashReports: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())
    val whipOffers: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val followTargets: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())
    val clips: MutableList<Clip> = java.util.Collections.synchronizedList(mutableListOf())

    private val gson = Gson()
    private val started = System.currentTimeMillis()
    private var server = MockWebServer()
    private val ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "robot-stand-in").apply { isDaemon = true } }
    private val sockets = java.util.concurrent.ConcurrentHashMap<WebSocket, String>() // socket → client id

    // Robot state, guarded by `this`.
    private var driver: String? = null
    private var vx = 0f
    private var wz = 0f
    private var lastDriveMs = 0L
    private var x = 0f
    private var y = 0f
    private var yaw = 0f
    private var tiltDeg = 0f
    private var lightLevel = 0f
    private var sentryArmed = false
    private var sentryRecording = false
    private var recordingId: String? = null
    private var recordingStartedMs = 0L
    private var headingHold = false
    private var autoRecover = false
    private var autonomyEnabled = false
    private var followEnabled = false
    private var patrol: List<List<Float>> = emptyList()
    private var patrolEnabled = false
    private var patrolIndex = 0
    private var patrolLaps = 0
    private var arriveRadius = 0.35f

    var port = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): RobotStandIn {
        // A fixed port from the start, so that coming back online can listen on it again.
        this.port = if (port == 0) java.net.ServerSocket(0).use { it.localPort } else port
        listen()
        ticker.scheduleAtFixedRate({ runCatching { tick() } }, 50, 50, TimeUnit.MILLISECONDS)
        return this
    }

    private fun listen() {
        sockets.clear()
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                handle(request).setHeadersDelay(replyDelayMs, TimeUnit.MILLISECONDS)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        port = server.port
    }

    fun shutdown() {
        ticker.shutdownNow()
        server.shutdown()
    }

    /** Turns the robot over, as a fall would. */
    fun flip() { flipped = true }

    /** Motion seen in front of the camera: an armed sentry records it. */
    @Synchronized fun motion() { if (sentryArmed) sentryRecording = true }

    @Synchronized fun pose(): Triple<Float, Float, Float> = Triple(x, y, yaw)

    fun received(prefix: String): List<String> = synchronized(log) { log.filter { it.startsWith(prefix) } }

    private fun record(line: String) {
        log += line
        println("robot: $line")
    }

    // ── REST ────────────────────────────────────────────────────────────────

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath
        val body = req.body.readUtf8()
        record("${req.method} ${req.path}" + if (body.isNotEmpty() && !body.startsWith("v=0")) " $body" else "")
        if (path in failPaths) return json(500, """{"error":"failing on purpose"}""")
        if (path == "/ws/control") return MockResponse().withWebSocketUpgrade(ControlSocket())
        val host = req.getHeader("Host") ?: "127.0.0.1:$port"
        val o by lazy { JsonParser.parseString(body).asJsonObject }
        return synchronized(this) {
            when ("${req.method} $path") {
                "GET /api/v1/info" -> json(200, gson.toJson(mapOf(
                    "device_id" to deviceId, "name" to name, "api_version" to 1,
                    "version" to "standin-1.0", "profile" to "indoor", "variant" to "standard")))
                "GET /api/v1/status" -> json(200, status().toString())
                "GET /api/v1/streams" -> json(200, gson.toJson(mapOf(
                    "whep_url" to if (cameraOn) "http://$host/whep" else "", "whip_talkback_url" to "http://$host/whip/talkback",
                    "rtsp_url" to "rtsp://$host/cam", "rtsp_lo_url" to "rtsp://$host/cam_lo")))
                "GET /api/v1/clips" -> {
                    val before = url.queryParameter("before")?.toDouble() ?: Double.MAX_VALUE
                    val limit = url.queryParameter("limit")?.toInt() ?: 100
                    val list = clips.filter { it.startedAt < before }.sortedByDescending { it.startedAt }.take(limit)
                    json(200, gson.toJson(mapOf("clips" to list.map { clipJson(it) })))
                }
                "GET /api/v1/snapshot" -> bytes(solidPng(64, 48, cameraColour()), "image/png")
                "POST /api/v1/app-crash" ->
                    if (acceptCrashReports) { crashReports += o; json(200, "{}") } else json(503, """{"error":"not now"}""")
                "POST /api/v1/stop" -> { // halts driving and every automation
                    vx = 0f; wz = 0f; patrolEnabled = false; autonomyEnabled = false; followEnabled = false
                    json(200, "{}")
                }
                "POST /api/v1/tilt" -> { tiltDeg = o["deg"].asFloat; json(200, "{}") }
                "POST /api/v1/recover" -> { flipped = false; json(200, "{}") }
                "POST /api/v1/light" -> { lightLevel = o["level"].asFloat; json(200, "{}") }
                "POST /api/v1/recordings/start" -> {
                    if (recordingId != null) return@synchronized json(409, """{"error":"already recording"}""")
                    recordingId = "clip-${clips.size + 1}-${UUID.randomUUID().toString().take(4)}"
                    recordingStartedMs = System.currentTimeMillis()
                    json(200, gson.toJson(mapOf("clip_id" to recordingId)))
                }
                "POST /api/v1/recordings/stop" -> {
                    val id = recordingId ?: return@synchronized json(409, """{"error":"not recording"}""")
                    recordingId = null
                    val seconds = (System.currentTimeMillis() - recordingStartedMs) / 1000f
                    val clip = Clip(id, recordingStartedMs / 1000.0, seconds, "manual", mp4Bytes(id, seconds))
                    clips += clip
                    json(200, gson.toJson(clipJson(clip)))
                }
                "GET /api/v1/sentry" -> json(200, sentryJson().toString())
                "POST /api/v1/sentry" -> {
                    sentryArmed = o["armed"].asBoolean
                    if (!sentryArmed) sentryRecording = false
                    json(200, sentryJson().toString())
                }
                "GET /api/v1/behaviors" -> json(200, behaviorsJson())
                "POST /api/v1/behaviors" -> {
                    val on = o["enabled"].asBoolean
                    when (o["name"].asString) {
                        "heading_hold" -> headingHold = on
                        "auto_recover" -> autoRecover = on
                        else -> return@synchronized json(400, """{"error":"unknown behavior"}""")
                    }
                    json(200, behaviorsJson())
                }
                "GET /api/v1/autonomy" -> autonomy()
                "POST /api/v1/autonomy" -> {
                    val on = o["enabled"].asBoolean
                    if (on && !policyLoaded) return@synchronized json(409, """{"error":"no policy loaded"}""")
                    if (autonomyAvailable) autonomyEnabled = on
                    autonomy()
                }
                "GET /api/v1/scout_mode" -> policy { scoutModeJson() }
                "POST /api/v1/scout_mode" -> policy {
                    val on = o["enabled"].asBoolean
                    val wps = o["waypoints"]?.asJsonArray?.map { p -> p.asJsonArray.map { it.asFloat } }.orEmpty()
                    if (on && wps.isEmpty()) return@policy json(400, """{"error":"no waypoints"}""")
                    patrolEnabled = on
                    if (on) {
                        patrol = wps; patrolIndex = 0; patrolLaps = 0
                        o["arrive_radius"]?.let { arriveRadius = it.asFloat }
                    }
                    scoutModeJson()
                }
                "GET /api/v1/follow" -> policy { followJson() }
                "POST /api/v1/follow" -> policy { followEnabled = o["enabled"].asBoolean; followJson() }
                "POST /api/v1/follow/target" ->
                    if (followEnabled) { followTargets += o; json(200, "{}") } else json(409, """{"error":"follow is off"}""")
                "POST /api/v1/autonomy/obs" -> if (!autonomyAvailable) json(404, """{"error":"no autonomy"}""") else
                    json(200, gson.toJson(mapOf("ok" to true, "name" to o["name"].asString, "dim" to o["values"].asJsonArray.size())))
                "POST /standin/flip" -> { flipped = true; json(200, "{}") }
                "POST /whep" -> sdpAnswer(body, "whep")
                "POST /whip/talkback" -> { whipOffers += body; sdpAnswer(body, "whip") }
                else -> clipRoute(req.method!!, path) ?: json(404, """{"error":"not found"}""")
            }
        }
    }

    private fun clipRoute(method: String, path: String): MockResponse? {
        val m = Regex("/api/v1/clips/([^/]+)(/thumbnail|/download)?").matchEntire(path) ?: return null
        val clip = clips.firstOrNull { it.id == m.groupValues[1] } ?: return json(404, """{"error":"no such clip"}""")
        return when ("$method ${m.groupValues[2]}") {
            "GET /thumbnail" -> bytes(solidPng(32, 18, clip.id.hashCode() and 0xffffff), "image/png")
            "GET /download" -> bytes(clip.data, "video/mp4")
            "DELETE " -> { clips.remove(clip); MockResponse().setResponseCode(204) }
            else -> null
        }
    }

    private inline fun policy(answer: () -> Any): MockResponse {
        if (!policyLoaded) return json(501, """{"error":"no policy configured"}""")
        return when (val a = answer()) { is MockResponse -> a; else -> json(200, a.toString()) }
    }

    private fun autonomy() =
        if (autonomyAvailable) json(200, """{"enabled":$autonomyEnabled,"loaded":$policyLoaded}""")
        else json(404, """{"error":"no autonomy"}""")

    private fun status() = JsonObject().apply {
        add("battery", obj("pct" to batteryPct, "voltage" to 6.4f + batteryPct / 50f, "charging" to charging))
        add("wifi", obj("rssi_dbm" to rssiDbm, "ssid" to "standin-lan"))
        // Orientation is not measured: roll is 180 when flipped and 0 otherwise, and pitch is
        // always 0.
        add("orientation", obj("roll" to if (flipped) 180f else 0f, "pitch" to 0f, "yaw" to yaw, "flipped" to flipped))
        add("sentry", sentryJson())
        add("control", obj("driver_client_id" to driver, "failsafe" to failsafe()))
        // Free space is a fixed 8 GB and voltage is derived from the percentage (87 % gives 6.4 +
        // 87 / 50 = 8.14 V), not read from hardware.
        add("storage", obj("clips_bytes" to clips.sumOf { it.data.size.toLong() }, "free_bytes" to 8_000_000_000L))
        add("recording", obj("active" to (recordingId != null), "clip_id" to recordingId))
        add("pose", obj("x" to x, "y" to y, "yaw" to yaw))
        addProperty("uptime_s", (System.currentTimeMillis() - started) / 1000f)
    }

    private fun sentryJson() = obj("armed" to sentryArmed, "recording" to sentryRecording)
    /**
     * recovering is always false, and heading_hold and auto_recover are only stored and echoed
     * back; tick never reads them, so they change no motion.
     */
    private fun behaviorsJson() = gson.toJson(mapOf("heading_hold" to headingHold, "auto_recover" to autoRecover, "recovering" to false))
    private fun scoutModeJson() = gson.toJson(mapOf("enabled" to patrolEnabled, "waypoints" to patrol, "laps" to patrolLaps,
        "index" to patrolIndex, "arrive_radius" to arriveRadius))
    private fun followJson() = gson.toJson(mapOf("enabled" to followEnabled, "target_lost" to (followEnabled && followTargets.isEmpty())))
    private fun clipJson(c: Clip) = mapOf("id" to c.id, "started_at" to c.startedAt, "duration_s" to c.durationS,
        "trigger" to c.trigger, "size_bytes" to c.data.size)
    private fun failsafe() = driver != null && (vx != 0f || wz != 0f) && System.currentTimeMillis() - lastDriveMs > 500
    /**
     * The picture is not a camera frame: red is light level × 255, green is (tilt + 60) × 2
     * clamped to 0–255, and blue is fixed at 0x40, so light 0.5 and tilt 0 give 0x7F7840.
     */
    private fun cameraColour() = ((lightLevel * 255).toInt() shl 16) or (((tiltDeg + 60) * 2).toInt().coerceIn(0, 255) shl 8) or 0x40

    /** An MP4 header followed by the clip's id and length; the stand-in has no real video. */
    private fun mp4Bytes(id: String, seconds: Float) =
        byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(12) + "$id ${seconds}s".toByteArray()

    /** Answers an SDP offer section by section, flipping each direction. */
    private fun sdpAnswer(offer: String, kind: String): MockResponse {
        val sections = offer.split("\r\n", "\n").filter { it.isNotEmpty() }
        if (sections.none { it.startsWith("m=") }) return json(400, """{"error":"not an SDP offer"}""")
        // The answer has a fixed ICE ufrag and one loopback host candidate on port 9, but no
        // ice-pwd or DTLS fingerprint, both of which an answer from a WebRTC peer carries.
        val answer = StringBuilder("v=0\r\no=standin ${System.nanoTime()} 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        for (line in sections) {
            when {
                line.startsWith("m=") -> {
                    answer.append(line).append("\r\nc=IN IP4 127.0.0.1\r\n")
                    answer.append("a=ice-ufrag:standin\r\na=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\r\n")
                }
                line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") -> answer.append(line).append("\r\n")
                line == "a=recvonly" -> answer.append("a=sendonly\r\n")
                line == "a=sendonly" || line == "a=sendrecv" -> answer.append("a=recvonly\r\n")
            }
        }
        return MockResponse().setResponseCode(201).setHeader("Content-Type", "application/sdp")
            .setHeader("Location", "/$kind/${UUID.randomUUID()}").setBody(answer.toString())
    }

    // ── Control WebSocket ───────────────────────────────────────────────────

    private inner class ControlSocket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets[webSocket] = "" }

        override fun onMessage(webSocket: WebSocket, text: String) {
            record("ws $text")
            val o = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val me = sockets[webSocket].orEmpty()
            synchronized(this@RobotStandIn) {
                when (o["type"]?.asString) {
                    "hello" -> {
                        val id = o["client_id"].asString
                        sockets[webSocket] = id
                        if (o["role"]?.asString == "driver" && (driver == null || driver == id)) driver = id
                        webSocket.send("""{"type":"welcome","control":${driver == id},"api_version":1}""")
                    }
                    "drive" -> if (me == driver && !flipped) {
                        vx = o["vx"].asFloat; wz = o["wz"].asFloat; lastDriveMs = System.currentTimeMillis()
                    }
                    "ping" -> webSocket.send("""{"type":"pong","t":${o["t"].asLong}}""")
                    "take_control" -> {
                        val previous = driver
                        driver = me
                        sockets.filterValues { it == previous && it != me }.keys.forEach {
                            it.send("""{"type":"event","name":"control_taken"}""")
                        }
                        webSocket.send("""{"type":"event","name":"control_granted"}""")
                    }
                    "behavior" -> when (o["name"].asString) {
                        "heading_hold" -> headingHold = o["enabled"].asBoolean
                        "auto_recover" -> autoRecover = o["enabled"].asBoolean
                    }
                    "tilt" -> tiltDeg = o["deg"].asFloat
                    "light" -> lightLevel = o["level"].asFloat
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            val id = sockets.remove(webSocket)
            synchronized(this@RobotStandIn) {
                if (id != null && id == driver && sockets.values.none { it == id }) { driver = null; vx = 0f; wz = 0f }
            }
        }
    }

    /** Every 50 ms: move with the drive command (or along the patrol) and send telemetry every 250 ms. */
    private var ticks = 0
    /**
     * Pose is dead-reckoned, not sensed: vx 1 moves 0.5 units per second (0.025 per tick) and wz 1
     * turns 2 rad per second, while a patrol heads straight for its waypoint at 0.5 units per
     * second whatever vx is.
     */
    private fun tick() {
        val telemetry = synchronized(this) {
            val dt = 0.05f
            if (System.currentTimeMillis() - lastDriveMs > 500) { vx = 0f; wz = 0f } // failsafe: no frames, no motion
            if (patrolEnabled && patrol.isNotEmpty()) {
                val (tx, ty) = patrol[patrolIndex].let { it[0] to it[1] }
                if (hypot(tx - x, ty - y) <= arriveRadius) {
                    patrolIndex = (patrolIndex + 1) % patrol.size
                    if (patrolIndex == 0) patrolLaps++
                } else {
                    yaw = atan2(ty - y, tx - x)
                    x += cos(yaw) * 0.5f * dt; y += sin(yaw) * 0.5f * dt
                }
            } else {
                yaw += wz * 2f * dt
                x += vx * 0.5f * cos(yaw) * dt; y += vx * 0.5f * sin(yaw) * dt
            }
            if (ticks++ % 5 != 0) return
            status().apply {
                addProperty("type", "telemetry")
                add("motors", obj("left" to (vx - wz / 2).coerceIn(-1f, 1f), "right" to (vx + wz / 2).coerceIn(-1f, 1f)))
            }.toString()
        }
        sockets.keys.forEach { it.send(telemetry) }
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = gson.toJsonTree(mapOf(*pairs)).asJsonObject.apply {
        pairs.filter { it.second == null }.forEach { add(it.first, com.google.gson.JsonNull.INSTANCE) }
    }
    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    private fun bytes(data: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))
}
