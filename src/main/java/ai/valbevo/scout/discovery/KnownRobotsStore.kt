/*
 * Stores previously seen Scouts as one JSON array string under a single preferences key, and
 * exposes them as a flow that re-parses the list on every change. `remember` and `forget` each
 * parse, modify and reserialize the whole array inside a DataStore `edit`, and DataStore applies
 * those edits one at a time.
 */
package ai.valbevo.scout.discovery

import ai.valbevo.scout.model.DiscoveredScout
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

val Context.dataStore by preferencesDataStore(name = "known_robots")

/**
 * Phone-side registry of Scouts seen before.
 */
class KnownRobotsStore(private val context: Context) {

    private val key = stringPreferencesKey("known")

    val robots: Flow<List<DiscoveredScout>> =
        context.dataStore.data.map { prefs -> parse(prefs[key] ?: "[]") }

    suspend fun remember(scout: DiscoveredScout) {
        // Keying by `deviceId` means a Scout already stored is replaced rather than duplicated, so
        // its host and port take the newest values.
        context.dataStore.edit { prefs ->
            val current = parse(prefs[key] ?: "[]")
                .associateBy { it.deviceId }
                .toMutableMap()
            // Stored with the address it was last seen at.
            current[scout.deviceId] = scout.copy(source = DiscoveredScout.Source.REMEMBERED)
            prefs[key] = serialize(current.values.toList())
        }
    }

    suspend fun forget(deviceId: String) {
        context.dataStore.edit { prefs ->
            prefs[key] = serialize(parse(prefs[key] ?: "[]").filterNot { it.deviceId == deviceId })
        }
    }

    // A missing key arrives here as "[]", which gives an empty list; a missing field or malformed
    // JSON makes the JSONObject getters throw.
    private fun parse(json: String): List<DiscoveredScout> {
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            DiscoveredScout(
                deviceId = o.getString("deviceId"),
                name = o.getString("name"),
                host = o.getString("host"),
                port = o.getInt("port"),
                source = DiscoveredScout.Source.REMEMBERED,
            )
        }
    }

    // Source is not written, because `parse` sets every entry back to REMEMBERED.
    private fun serialize(list: List<DiscoveredScout>): String = JSONArray().apply {
        for (s in list) {
            put(
                JSONObject()
                    .put("deviceId", s.deviceId)
                    .put("name", s.name)
                    .put("host", s.host)
                    .put("port", s.port),
            )
        }
    }.toString()
}
