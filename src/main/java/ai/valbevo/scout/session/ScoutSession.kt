package ai.valbevo.scout.session

import ai.valbevo.scout.control.ControlChannel
import ai.valbevo.scout.model.ConnectionState
import ai.valbevo.scout.model.ConnectionState.Connecting.Step
import ai.valbevo.scout.model.ConnectionState.Degraded
import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.model.DriveInput
import ai.valbevo.scout.model.Streams
import ai.valbevo.scout.model.Telemetry
import ai.valbevo.scout.net.ScoutApi
import ai.valbevo.scout.net.ScoutClientFactory
import ai.valbevo.scout.webrtc.AudioRouting
import ai.valbevo.scout.webrtc.PeerFactoryHolder
import ai.valbevo.scout.webrtc.WhepClient
import ai.valbevo.scout.webrtc.WhipPublisher

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONException
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * One live session against one scout — three channels with separate
 * lifecycles:
 *
 *   1. CONTROL  — WebSocket control channel.
 *   2. VIDEO    — WHEP client, receive-only.
 *   3. TALKBACK — WHIP publisher, opened on demand (setTalking).
 *
 * A failure of video does NOT drop control: the session goes Degraded and
 * keeps retrying video. Control loss triggers a delayed full reconnect that
 * rebuilds the channels.
 */
class ScoutSession(
    private val target: DiscoveredScout,
    private val scope: CoroutineScope,
    private val peerFactory: PeerFactoryHolder,
    private val token: String = "",
    // Platform audio routing and focus. Null when audio isn't wired.
    private val audio: AudioRouting? = null,
) {
    // One OkHttpClient for the whole session, carrying the token on every
    // call and channel.
    private val http = ScoutClientFactory.httpClient(token)
    val api: ScoutApi = ScoutClientFactory.create(target.baseUrl, http)

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    // Whether this session currently holds the driver role, as reported by the
    // control channel.
    private val _isDriver = MutableStateFlow(false)
    val isDriver: StateFlow<Boolean> = _isDriver.asStateFlow()

    // Role sent to the control channel. Changed via setRole, which re-opens
    // only control.
    private var role: String = "driver"

    private var control: ControlChannel? = null
    private var whep: WhepClient? = null
    private var whip: WhipPublisher? = null
    private var streams: Streams? = null
    private var supervisor: Job? = null
    private var videoRetry: Job? = null
    private var reconnectAttempts = 0

    fun connect() {
        // Cancels any pending connect or reconnect so two never run in parallel.
        supervisor?.cancel()
        supervisor = scope.launch { runConnect() }
    }

    /**
     * Switch driver ↔ observer by reconnecting CONTROL ONLY — video and talkback
     * stay live. The control channel carries the role, so re-opening the
     * channel IS the role change. A no-op if already in the requested role
     * with control open.
     */
    fun setRole(newRole: String) {
        // Skips the reconnect only when both the role is unchanged and control is open.
        if (newRole == role && control != null) return
        role = newRole
        control?.close()
        control = null
        startControl()
    }

    private suspend fun runConnect() {
        try {
            _state.value = ConnectionState.Connecting(Step.REST)
            api.info() // availability REST call
            streams = api.streams()

            _state.value = ConnectionState.Connecting(Step.CONTROL)
            startControl()

            _state.value = ConnectionState.Connecting(Step.VIDEO)
            val ok = startVideo()
            // The backoff resets once REST and control are up, so a missing video stream never
            // lengthens reconnect delays.
            reconnectAttempts = 0
            // Live is set before the video check because the video failure callback only degrades
            // from Live.
            _state.value = ConnectionState.Live
            audio?.acquireFocus()
            if (!ok) {
                // No usable video stream: degrade and keep retrying video.
                _state.value = ConnectionState.Degraded(Degraded.What.VIDEO)
                scheduleVideoRetry()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the supervisor ends the attempt instead of being treated as a
            // failure and scheduling a reconnect.
            throw e
        } catch (e: Exception) {
            Log.w("ScoutSession", "connect failed", e)
            scheduleReconnect(e.message ?: "connect failed")
        }
    }

    private fun startControl() {
        val wsUrl = target.baseUrl.replace("http", "ws") + "/ws/control"
        // Seed the role on the initial hello; setRole re-seats it later.
        val ch = ControlChannel(wsUrl, http, scope, token = token, role = role).also { control = it }
        scope.launch { ch.telemetry.collect { _telemetry.value = it } }
        scope.launch { ch.rttMs.collect { _latencyMs.value = it } }
        scope.launch { ch.isDriver.collect { _isDriver.value = it } }
        scope.launch {
            ch.events.collect { ev ->
                if (ev == "failsafe") Log.d("ScoutSession", "robot failsafe")
            }
        }
        ch.connect { reason ->
            // Control channel gave up: degrade and schedule a full reconnect,
            // unless the session is idle or already reconnecting.
            val current = _state.value
            // Idle means the session was closed and Lost means a reconnect is already pending, so
            // neither may schedule another one.
            if (current !is ConnectionState.Idle && current !is ConnectionState.Lost) {
                _state.value = ConnectionState.Degraded(Degraded.What.CONTROL)
                // The pending connect is cancelled before scheduleReconnect replaces supervisor,
                // so only one connect runs at a time.
                supervisor?.cancel()
                scheduleReconnect(reason)
            }
        }
    }

    private suspend fun startVideo(): Boolean {
        // A missing or blank WHEP URL counts as no usable video, and the caller degrades.
        val url = streams?.whepUrl ?: return false
        if (url.isBlank()) return false
        val client = WhepClient(peerFactory, http).also { whep = it }
        client.onVideoTrack = { _videoTrack.value = it }
        client.onState = { st ->
            if (
                (st == PeerConnection.PeerConnectionState.FAILED ||
                    st == PeerConnection.PeerConnectionState.DISCONNECTED) &&
                _state.value == ConnectionState.Live
            ) {
                // Video failed but control must stay alive — degrade, retry video.
                _state.value = ConnectionState.Degraded(Degraded.What.VIDEO)
                scheduleVideoRetry()
            }
        }
        client.connect(url)
        // True means an offer was started, not that media flows; later failures arrive through
        // onState.
        return true
    }

    private fun scheduleVideoRetry() {
        // Only one retry loop runs. It stops once the state leaves Degraded, whether to Live, Lost
        // or Idle.
        if (videoRetry?.isActive == true) return
        videoRetry = scope.launch {
            while (_state.value is ConnectionState.Degraded) {
                delay(1_500)
                // The old client and its track are cleared before each attempt, so no stale frame
                // stays on screen.
                whep?.close()
                whep = null
                _videoTrack.value = null
                try {
                    // Refresh stream URLs; keep the old ones on failure, but let a cancel through.
                    runCatching { streams = api.streams() }.onFailure { if (it is CancellationException) throw it }
                    if (startVideo()) {
                        _state.value = ConnectionState.Live
                        return@launch
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("ScoutSession", "video retry failed", e)
                }
            }
        }
    }

    /** Opens the talkback publisher on first use and reuses it afterwards. */
    suspend fun ensureTalkback(): WhipPublisher {
        // Reused until teardownChannels clears it, so each reconnect opens a fresh publisher.
        whip?.let { return it }
        val url = streams?.whipTalkbackUrl ?: error("no talkback stream")
        val p = WhipPublisher(peerFactory, http)
        // whip is assigned only after start succeeds, so a failed start is retried on the next
        // call.
        p.start(url) // throws -> caller stays muted
        whip = p
        return p
    }

    suspend fun setTalking(talking: Boolean) {
        // Route talk audio only while actually talking.
        try {
            if (talking) audio?.beginTalk()
            runCatching { ensureTalkback().setTalking(talking) }
                .onFailure { Log.w("ScoutSession", "talkback unavailable", it) }
        } finally {
            // endTalk runs whenever talking is false, even if the talkback call fails.
            if (!talking) audio?.endTalk()
        }
    }

    fun setDrive(input: DriveInput) {
        // Input is dropped while no control channel exists.
        control?.driveInput?.value = input
    }
    fun tilt(deg: Float) = control?.tilt(deg)
    fun light(level: Float) = control?.light(level)
    fun estopBurst() = control?.sendStopBurst()
    fun takeControl() = control?.takeControl() // preempt the current driver
    @Throws(JSONException::class)
    fun setHeadingHold(enabled: Boolean) = control?.setBehavior("heading_hold", enabled)

    private fun scheduleReconnect(reason: String) {
        // Exponential backoff 500ms → 8s.
        val backoff = (500L * (1 shl reconnectAttempts.coerceAtMost(4))).coerceAtMost(8_000L)
        reconnectAttempts++
        _state.value = ConnectionState.Lost(reason, backoff)
        supervisor = scope.launch {
            delay(backoff)
            teardownChannels()
            runConnect()
        }
    }

    private fun teardownChannels() {
        // The video retry is cancelled first so it can't reopen WHEP after teardown.
        videoRetry?.cancel(); videoRetry = null
        control?.close(); control = null
        whep?.close(); whep = null
        whip?.close(); whip = null
        _videoTrack.value = null
    }

    fun close() {
        supervisor?.cancel()
        teardownChannels()
        audio?.releaseFocus()
        _state.value = ConnectionState.Idle
    }

    private val _telemetry = MutableStateFlow<Telemetry?>(null)
    val telemetry: StateFlow<Telemetry?> = _telemetry.asStateFlow()

    private val _latencyMs = MutableStateFlow<Long?>(null)
    val latencyMs: StateFlow<Long?> = _latencyMs.asStateFlow()

    private val _videoTrack = MutableStateFlow<VideoTrack?>(null)
    val videoTrack: StateFlow<VideoTrack?> = _videoTrack.asStateFlow()
}
