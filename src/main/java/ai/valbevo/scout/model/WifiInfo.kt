/*
 * Signal strength in dBm, read from the rssi_dbm key, together with the network SSID.
 */
package ai.valbevo.scout.model

import com.google.gson.annotations.SerializedName

data class WifiInfo(
    @SerializedName("rssi_dbm") val rssiDbm: Int,
    val ssid: String,
)
