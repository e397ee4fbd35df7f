/*
 * Names a found robot and its source, and derives an HTTP base URL from host and port.
 */
package ai.valbevo.scout.model

data class DiscoveredScout(
    val deviceId: String,
    val name: String,
    val host: String,
    val port: Int,
    val source: Source,
) {
    val baseUrl: String get() = "http://$host:$port"

    enum class Source { MDNS, REMEMBERED, MANUAL }
}
