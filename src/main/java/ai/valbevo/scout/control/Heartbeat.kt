/*
 * Smooths round-trip latency from ping timestamps into a moving average.
 */
package ai.valbevo.scout.control

/** EMA round-trip latency estimator. */
class Heartbeat(private val alpha: Double = 0.3, private val clock: () -> Long = System::currentTimeMillis) {
    private var ema: Double? = null
    fun newPing(): Long = clock()
    fun onPong(sentAt: Long): Long {
        val rtt = (clock() - sentAt).coerceAtLeast(0).toDouble()
        // The first pong seeds the average; with alpha 0.3, samples of 100 then 200 give 130.
        ema = ema?.let { it + alpha * (rtt - it) } ?: rtt
        return ema!!.toLong()
    }
}
