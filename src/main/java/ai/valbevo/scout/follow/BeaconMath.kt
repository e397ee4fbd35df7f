package ai.valbevo.scout.follow

import kotlin.ranges.coerceIn

/**
 * Pure phone->rover math for follow-me. The phone streams GPS + its forward
 * azimuth; we convert to a robot-frame forward/left target in metres
 * for the rover. Kept I/O-free and side-effect-free.
 *
 * Frame conventions:
 *  - ENU: x = east (m), y = north (m).
 *  - azimuth deg: 0 = North, clockwise (compass). 0..360.
 *  - Robot frame: +x = forward, +y = left.
 */
object BeaconMath {

    private const val EARTH_R_M = 6_371_000.0

    /** Equirectangular ENU offset (m) of (lat, lon) from (lat0, lon0). Fine at follow-me scale. */
    fun enuMetres(
        lat0: Double, lon0: Double,
        lat: Double, lon: Double,
    ): Pair<Double, Double> {
        val latMid = Math.toRadians((lat0 + lat) / 2.0)
        // Longitude degrees shrink with cos(latitude): at 60° latitude, 0.001° of longitude is
        // about 111.2 m × 0.5 ≈ 55.6 m east.
        val east = Math.toRadians(lon - lon0) * Math.cos(latMid) * EARTH_R_M
        val north = Math.toRadians(lat - lat0) * EARTH_R_M
        return east to north
    }

    /**
     * Rotate an ENU offset into the robot frame given the phone's forward
     * azimuth (compass bearing, phone pointing at the robot).
     * forward_x = east*sin(az) + north*cos(az)
     * left_y    = -east*cos(az) + north*sin(az)
     */
    fun toRobotFrame(east: Double, north: Double, forwardAzimuthDeg: Double): Pair<Float, Float> {
        val a = Math.toRadians(forwardAzimuthDeg)
        // Example: az = 90 (facing east), east = 10, north = 5 gives forward 10, left 5, since
        // north is on the left.
        val forward = east * Math.sin(a) + north * Math.cos(a)
        val left = east * (-Math.cos(a)) + north * Math.sin(a)
        return forward.toFloat() to left.toFloat()
    }

    /**
     * Confidence from GPS accuracy. >= bad -> 0, <= good -> 1, linear between.
     * Non-finite accuracy (NaN/Inf) -> 0.
     */
    fun confidence(accuracyM: Float, good: Float = 5f, bad: Float = 30f): Float {
        // NaN fails both comparisons, so without the isFinite check it would reach the ratio and
        // come out NaN.
        if (!accuracyM.isFinite() || accuracyM >= bad) return 0f
        if (accuracyM <= good) return 1f
        // With the defaults, accuracy 17.5 m gives (30 − 17.5) / 25 = 0.5.
        return ((bad - accuracyM) / (bad - good)).coerceIn(0f, 1f)
    }
}
