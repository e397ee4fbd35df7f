/*
 * Gson request body for one crash report; two fields are renamed to snake_case JSON keys.
 */
package ai.valbevo.scout.net

import com.google.gson.annotations.SerializedName

data class AppCrashBody(
    val stack: String,
    @SerializedName("app_version") val appVersion: String,
    val device: String,
    val android: String,
    val thread: String,
    @SerializedName("crashed_at_ms") val crashedAtMs: Long
)
