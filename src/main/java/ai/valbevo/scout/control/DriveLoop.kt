package ai.valbevo.scout.control

import ai.valbevo.scout.model.DriveInput

import android.util.Log

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.WebSocket

// 50 ms cadence (20 Hz).
private const val TICK_MS = 50L
// 3 × 50 ms = 150 ms of zeroed drive on release.
private const val ZERO_FRAMES_ON_RELEASE = 3
// Idle frames between app-level pings: ping every 20 × 50 ms = 1 s.
private const val IDLE_PING_EVERY = 20
// ~0.5 s of consecutive failed sends before we declare the socket dead and cancel it.
private const val MAX_FAILED_DRIVE_TICKS = 10

/**
 * Owns the 20 Hz drive stream *and* the stop-burst, so both go through one loop and one ws.send queue.
 */
class DriveLoop(
    private val ws: WebSocket,
    private val input: StateFlow<DriveInput>,
    private val sendPing: () -> Unit,
    /** Bumping this triggers a stop-burst of zero frames. */
    private val stopBurst: AtomicInteger = AtomicInteger(0),
) {
    fun start(scope: CoroutineScope): Job = scope.launch {
        var seq = 0L
        // Starting from the current count means a bump made before start triggers no burst.
        var burstSeen = stopBurst.get()
        var burstLeft = 0
        var releaseLeft = 0
        var idleTicks = 0
        var failedSends = 0
        // seq advances on every attempt, failed sends included.
        fun send(value: DriveInput): Boolean = ws.send(ControlProtocol.drive(value, seq++))
        while (isActive) {
            val burst = stopBurst.get()
            // Several bumps within one tick collapse into a single three-frame burst.
            if (burst != burstSeen) { burstSeen = burst; burstLeft = ZERO_FRAMES_ON_RELEASE }

            val current = input.value
            val ok = when {
                // A burst overrides live input, so zeros go out even while input is held.
                burstLeft > 0 -> { burstLeft--; send(DriveInput.ZERO) }
                // Each active tick rearms the release frames and resets idleTicks, so the first
                // idle tick after release sends a ping.
                !current.isIdle -> { releaseLeft = ZERO_FRAMES_ON_RELEASE; idleTicks = 0; send(current) }
                // Released: a few zero frames, then keep-alive pings to detect a dead socket.
                releaseLeft > 0 -> { releaseLeft--; send(DriveInput.ZERO) }
                else -> {
                    if (idleTicks % IDLE_PING_EVERY == 0) sendPing()
                    idleTicks += 1
                    // Idle ticks count as delivered and reset failedSends, so only consecutive
                    // failed drive frames reach the limit.
                    true
                }
            }
            if (!ok) {
                failedSends++
                // Socket is gone — cancel it rather than spin on a dead ws at 20 Hz.
                if (failedSends >= MAX_FAILED_DRIVE_TICKS) {
                    Log.w("DriveLoop", "drive frames undeliverable for $failedSends ticks — cancelling socket")
                    ws.cancel()
                    break
                }
            } else {
                failedSends = 0
            }
            delay(TICK_MS)
        }
    }
}
