package ai.valbevo.scout.follow

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Follow-me beacon: streams the phone's GPS fix + forward azimuth, converted
 * to a robot-frame target, to the onTarget callback.
 *
 * The forward azimuth comes from the rotation-vector sensor. The phone
 * must be held pointing at the robot. The forward azimuth is captured when
 * the anchor is set; call recenter() to re-pick the goal before engaging.
 */
class PhoneBeacon(
    context: Context,
    private val onTarget: (forwardM: Float, leftM: Float, confidence: Float) -> Unit,
    private val onStatus: (Status) -> Unit,
) {
    data class Status(val hasFix: Boolean, val accuracyM: Float?, val confidence: Float)

    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotSensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    private var anchor: Location? = null
    private var azimuthDeg = 0.0   // latest azimuth from the rotation-vector sensor
    private var forwardAz = 0.0    // azimuth captured when the anchor was set
    private var running = false

    private val rotListener = object : SensorEventListener {
        private val r = FloatArray(9)
        private val ori = FloatArray(3)
        override fun onSensorChanged(e: SensorEvent) {
            SensorManager.getRotationMatrixFromVector(r, e.values)
            SensorManager.getOrientation(r, ori)   // ori[0] = azimuth (rad)
            // getOrientation returns −π..π; this maps it to 0..360, e.g. −90 becomes 270.
            azimuthDeg = (Math.toDegrees(ori[0].toDouble()) + 360.0) % 360.0
        }

        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    private val locListener = LocationListener { onFix(it) }

    fun start() {
        if (running) return
        running = true
        // Every start re-anchors at its first fix.
        anchor = null
        // Without this sensor azimuthDeg stays 0, so north is taken as robot-forward.
        if (rotSensor != null) {
            sm.registerListener(rotListener, rotSensor, SensorManager.SENSOR_DELAY_UI)
        }
        // Fixes every 500 ms with no minimum distance, delivered on the main looper, so onFix and
        // both callbacks run on the main thread.
        lm.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 500L, 0f, locListener, Looper.getMainLooper()
        )
        onStatus(Status(hasFix = false, accuracyM = null, confidence = 0f))
    }

    fun stop() {
        if (!running) return
        running = false
        lm.removeUpdates(locListener)
        sm.unregisterListener(rotListener)
    }

    private fun onFix(loc: Location) {
        val a = anchor
        if (a == null) {
            // The first fix becomes the origin, the current azimuth is frozen as forward, and the
            // target is (0, 0).
            anchor = loc
            forwardAz = azimuthDeg
            emit(loc, 0f, 0f)
            return
        }
        val (east, north) = BeaconMath.enuMetres(
            a.latitude, a.longitude, loc.latitude, loc.longitude
        )
        // Uses the azimuth frozen at the anchor, not the live one, so turning the phone afterwards
        // does not rotate the target.
        val (fwd, left) = BeaconMath.toRobotFrame(east, north, forwardAz)
        emit(loc, fwd, left)
    }

    private fun emit(loc: Location, fwd: Float, left: Float) {
        // A missing accuracy becomes NaN, which confidence maps to 0.
        val acc = if (loc.hasAccuracy()) loc.accuracy else Float.NaN
        val conf = BeaconMath.confidence(acc)
        onTarget(fwd, left, conf)
        onStatus(Status(hasFix = true, accuracyM = if (loc.hasAccuracy()) loc.accuracy else null, confidence = conf))
    }

    /** Re-anchor the goal at the next fix (call before re-engaging). */
    fun recenter() {
        // The next fix sets both a new origin and a new forward azimuth.
        anchor = null
    }
}
