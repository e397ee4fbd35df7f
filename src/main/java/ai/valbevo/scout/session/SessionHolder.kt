package ai.valbevo.scout.session

import ai.valbevo.scout.model.ConnectionState
import ai.valbevo.scout.model.DiscoveredScout
import ai.valbevo.scout.webrtc.AudioRouting
import ai.valbevo.scout.webrtc.PeerFactoryHolder
import android.app.Application
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the current [ScoutSession] and its target.
 *
 * The UI observes [session] / [target]; the foreground service is
 * started and stopped from the session's connection state so the
 * process stays alive while the robot is live.
 */
class SessionHolder(
    private val app: Application,
    private val peerFactory: PeerFactoryHolder,
) {
    /** Scope shared by all sessions; a failing child doesn't cancel the rest. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _session = MutableStateFlow<ScoutSession?>(null)
    /** Current connected scout, or null if no session. */
    val session: StateFlow<ScoutSession?> = _session.asStateFlow()

    private val _target = MutableStateFlow<DiscoveredScout?>(null)
    /** The DiscoveredScout of the active/attempted session. */
    val target: StateFlow<DiscoveredScout?> = _target.asStateFlow()

    private val audio = AudioRouting(app)

    private var serviceWatch: Job? = null

    fun connect(target: DiscoveredScout): ScoutSession {
        // Close the previous session before replacing it, because every session shares the same
        // scope and audio routing.
        _session.value?.close()
        val s = ScoutSession(
            target = target,
            scope = scope,                     // shared
            peerFactory = peerFactory,
            audio = audio,
        )
        // Publish the session and target before connect(), so observers and the service
        // notification see the new target once its state starts changing.
        _session.value = s
        _target.value = target
        s.connect()
        watchForService(s)
        return s
    }

    fun disconnect() {
        // Cancel the watcher before stopping the service, so a late Live emission from the old
        // session can't start it again.
        serviceWatch?.cancel()
        serviceWatch = null
        _session.value?.close()
        _session.value = null
        _target.value = null
        stopService()
    }

    fun estopAndDisconnect() {
        val s = _session.value ?: return
        // Phase 1: stop burst over the session.
        s.estopBurst()
        // Phase 2: confirm through the API stop call, then tear down
        //   whether or not it succeeded.
        scope.launch {
            // A failed or throwing stop call is swallowed, so disconnect() always runs after the
            // burst, unless a newer session has replaced this one meanwhile.
            runCatching { s.api.stop() }
            // The burst goes out on the drive loop's next ticks (3 × 50 ms); closing sooner drops it.
            delay(200)
            if (_session.value === s) disconnect()
        }
    }

    /** Watch the session's connection state and toggle the foreground
     *  service. This keeps the process alive specifically when the
     *  robot is live, so pocketing the phone doesn't sever control. */
    private fun watchForService(s: ScoutSession) {
        // Only one watcher drives the service; one left from an earlier session could stop it
        // while the new one is live.
        serviceWatch?.cancel()
        serviceWatch = scope.launch {
            s.state.collect { st ->
                when (st) {
                    is ConnectionState.Live -> startService()
                    is ConnectionState.Idle -> stopService()
                    else -> {}    // keep service running while work in prog
                }
            }
        }
    }

    internal fun startService() {
        // FGS start can be refused by the platform; treat that as
        // non-fatal and only log it.
        runCatching {
            val intent = Intent(app, ScoutSessionService::class.java)
                .putExtra("robot_name", _target.value?.name ?: "Scout")
            app.startForegroundService(intent)
        }.onFailure { t ->
            Log.w("SessionHolder", "foreground service start failed", t)
        }
    }

    internal fun stopService() {
        // Stop failures are ignored without logging.
        runCatching {
            app.stopService(Intent(app, ScoutSessionService::class.java))
        }
    }
}
