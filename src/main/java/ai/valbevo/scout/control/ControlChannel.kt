package ai.valbevo.scout.control

import ai.valbevo.scout.model.DriveInput
import ai.valbevo.scout.model.Telemetry

import android.util.Log

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Control link over a WebSocket: a drive loop, a heartbeat ping and a
 * receive flow, with the JSON protocol behind [ControlProtocol].
 *
 * Sends never block: a failed send is dropped.
 */
class ControlChannel(
    private val wsUrl: String,
    private val client: OkHttpClient,
    private val scope: CoroutineScope,
    private val clientId: String = UUID.randomUUID().toString(),
    private val token: String = "",
    private val role: String = "driver",
) {
    /** Latest user input, read by the drive loop. */
    val driveInput = MutableStateFlow(DriveInput.ZERO)

    /**
     * replay = 1 gives late collectors the latest telemetry. tryEmit drops a sample when a slow
     * collector's buffer is full.
     */
    private val _telemetry = MutableSharedFlow<Telemetry>(replay = 1, extraBufferCapacity = 8)
    val telemetry: SharedFlow<Telemetry> = _telemetry.asSharedFlow()

    /**
     * No replay, so events emitted while nothing collects are lost.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val events: SharedFlow<String> = _events.asSharedFlow()

    private val _rttMs = MutableStateFlow<Long?>(null)
    val rttMs: StateFlow<Long?> = _rttMs.asStateFlow()

    private val _open = MutableStateFlow(false)
    val open: StateFlow<Boolean> = _open.asStateFlow()

    /** Whether THIS client currently holds the drive lock. Initial hint comes
     * from the `welcome` message; flips live on `control_granted` / being bumped
     * (`control_taken`). */
    private val _isDriver = MutableStateFlow(false)
    val isDriver: StateFlow<Boolean> = _isDriver.asStateFlow()

    private val heartbeat = Heartbeat()
    private val stopBurst = AtomicInteger(0)
    private var loopJob: Job? = null
    private var ws: WebSocket? = null
    private var sendFailures = 0

    /**
     * Written by close() on the caller's thread and read in OkHttp listener callbacks on another
     * thread.
     */
    @Volatile
    private var closedByUs = false

    /** Opens the socket; [onClosed] gets the reason when the link drops without [close]. */
    fun connect(onClosed: (String) -> Unit) {
        val request = Request.Builder().url(wsUrl).build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A handshake that completes after close() starts nothing.
                if (closedByUs) return
                // JSON protocol handshake: say hello, then start driving.
                webSocket.send(ControlProtocol.hello(clientId, role, token))
                _open.value = true
                // The loop shares the stopBurst counter, so bursts requested through sendStopBurst
                // go through the loop, not straight to the socket.
                loopJob = DriveLoop(webSocket, driveInput, ::sendPing, stopBurst).start(scope)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handle(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // After close() this callback is ignored, so a deliberate close never reaches
                // onClosed.
                if (closedByUs) return
                Log.w("ControlChannel", "ws failure", t)
                shutdown()
                onClosed.invoke(t.message ?: "connection failed")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (closedByUs) return
                shutdown()
                onClosed.invoke(reason.ifEmpty { "closed" })
            }
        })
    }

    private fun handle(text: String) {
        when (val msg = ControlProtocol.parse(text)) {
            is ControlProtocol.Incoming.Welcome -> _isDriver.value = msg.control
            is ControlProtocol.Incoming.Pong -> _rttMs.value = heartbeat.onPong(msg.t)
            is ControlProtocol.Incoming.Tel -> _telemetry.tryEmit(msg.telemetry)
            is ControlProtocol.Incoming.Event -> {
                // The lock state is updated before the event is forwarded. Every event name, known
                // or not, reaches events.
                when (msg.name) {
                    "control_taken" -> _isDriver.value = false
                    "control_granted" -> _isDriver.value = true
                }
                _events.tryEmit(msg.name)
            }
            ControlProtocol.Incoming.Unknown -> {}
        }
    }

    /** Sends if the socket is up; logs only the first of a run of failures. */
    private fun sendRaw(text: String): Boolean {
        // A null socket, or a send that OkHttp refuses to queue, counts as a failure.
        val ok = ws?.send(text) == true
        if (!ok) {
            // Post-increment logs only the first failure; one success resets the run.
            if (sendFailures++ == 0) Log.w("ControlChannel", "ws send failed/dropped")
        } else {
            sendFailures = 0
        }
        return ok
    }

    /** Send a pan/tilt angle. */
    fun tilt(deg: Float) {
        sendRaw(ControlProtocol.tilt(deg))
    }

    /** Send a headlight level. */
    fun light(level: Float) {
        sendRaw(ControlProtocol.light(level))
    }

    /** Enable or disable a named behavior. */
    fun setBehavior(name: String, enabled: Boolean) {
        sendRaw(ControlProtocol.behavior(name, enabled))
    }

    /** Request the drive lock; a grant arrives as the `control_granted` event. */
    fun takeControl() {
        sendRaw(ControlProtocol.takeControl())
    }

    /** Queue an emergency-stop burst for the drive loop. */
    fun sendStopBurst() {
        // Atomic, so any thread can call this. Repeated calls add up rather than collapse into
        // one.
        stopBurst.incrementAndGet()
    }

    fun sendPing() {
        sendRaw(ControlProtocol.ping(heartbeat.newPing()))
    }

    fun close() {
        // Set before closing so the listener callbacks this triggers are ignored.
        closedByUs = true
        ws?.close(1000, "bye")
        shutdown()
    }

    private fun shutdown() {
        loopJob?.cancel()
        loopJob = null
        _open.value = false
        _isDriver.value = false
        // Later sends then fail and are dropped.
        ws = null
    }
}
