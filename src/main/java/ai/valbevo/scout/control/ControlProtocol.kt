/*
 * Turns control commands into JSON text frames and turns received frames into typed Incoming
 * values. Each outbound builder creates a JSONObject whose "type" field names the message, adds
 * its fields, and returns the serialized string, with float inputs first rounded to three
 * decimals. parse reads "type" and dispatches, handing telemetry to parseTelemetry. Any
 * JSONException from unparseable text or a missing telemetry field is caught in parse, so bad
 * input yields Unknown instead of an exception.
 */
package ai.valbevo.scout.control

import ai.valbevo.scout.model.Battery
import ai.valbevo.scout.model.ControlInfo
import ai.valbevo.scout.model.DriveInput
import ai.valbevo.scout.model.Motors
import ai.valbevo.scout.model.Orientation
import ai.valbevo.scout.model.SentryState
import ai.valbevo.scout.model.Telemetry
import ai.valbevo.scout.model.WifiInfo

import org.json.JSONException
import org.json.JSONObject

/** Wire-protocol serializer/parser. */
object ControlProtocol {

    // ------------------------------------------------------------------ outbound

    fun hello(clientId: String, role: String = "driver", token: String = ""): String =
        JSONObject().put("type", "hello").put("client_id", clientId)
            .put("client", "android-app").put("role", role).let {
                // The token key is added only when non-empty, so the default sends a hello with no
                // token field at all.
                if (token.isNotEmpty()) it.put("token", token) else it
            }.toString()

    /**
     * seq is written exactly as given, so callers own and increment the counter.
     */
    fun drive(input: DriveInput, seq: Long): String =
        JSONObject().put("type", "drive")
            .put("vx", round3(input.vx))
            .put("wz", round3(input.wz))
            .put("seq", seq).toString()

    fun tilt(deg: Float): String =
        JSONObject().put("type", "tilt").put("deg", round3(deg)).toString()

    fun light(level: Float): String =
        JSONObject().put("type", "light").put("level", round3(level)).toString()

    fun ping(t: Long): String = JSONObject().put("type", "ping").put("t", t).toString()

    fun behavior(name: String, enabled: Boolean): String =
        JSONObject().put("type", "behavior").put("name", name).put("enabled", enabled).toString()

    fun takeControl(): String = JSONObject().put("type", "take_control").toString()

    // ------------------------------------------------------------------ inbound

    sealed interface Incoming {
        data class Welcome(val control: Boolean, val apiVersion: Int) : Incoming
        data class Tel(val telemetry: Telemetry) : Incoming
        data class Event(val name: String) : Incoming
        data class Pong(val t: Long) : Incoming
        data object Unknown : Incoming
    }

    fun parse(text: String): Incoming = try {
        val o = JSONObject(text)
        // A missing type gives an empty string from optString and falls to Unknown; absent
        // welcome, event and pong fields default to false, 0 or an empty string.
        when (o.optString("type")) {
            "welcome" -> Incoming.Welcome(o.optBoolean("control"), o.optInt("api_version"))
            "telemetry" -> Incoming.Tel(parseTelemetry(o))
            "event" -> Incoming.Event(o.optString("name"))
            "pong" -> Incoming.Pong(o.optLong("t"))
            else -> Incoming.Unknown
        }
    } catch (e: JSONException) {
        Incoming.Unknown
    }

    private fun parseTelemetry(o: JSONObject): Telemetry {
        val b = o.getJSONObject("battery")
        val w = o.getJSONObject("wifi")
        val ori = o.getJSONObject("orientation")
        val m = o.getJSONObject("motors")
        val c = o.getJSONObject("control")
        val s = o.getJSONObject("sentry")
        // Every numeric and boolean telemetry field uses a get call that throws when absent, and
        // only ssid is optional. An explicit JSON null driver_client_id becomes a null driver.
        return Telemetry(
            battery = Battery(b.getDouble("pct").toFloat(), b.getDouble("voltage").toFloat(),
                b.getBoolean("charging")),
            wifi = WifiInfo(w.getInt("rssi_dbm"), w.optString("ssid")),
            orientation = Orientation(ori.getDouble("roll").toFloat(), ori.getDouble("pitch").toFloat(),
                ori.getDouble("yaw").toFloat(), ori.getBoolean("flipped")),
            motors = Motors(m.getDouble("left").toFloat(), m.getDouble("right").toFloat()),
            control = ControlInfo(
                driverClientId = if (c.isNull("driver_client_id")) null else c.getString("driver_client_id"),
                failsafe = c.getBoolean("failsafe")),
            sentry = SentryState(s.getBoolean("armed"), s.getBoolean("recording")),
        )
    }

    /**
     * Example: 0.12345f times 1000.0 is about 123.45, Math.round gives 123, and dividing back
     * gives 0.123.
     */
    private fun round3(v: Float): Double = Math.round(v * 1000.0) / 1000.0
}
