/*
 * Turns Android network service discovery callbacks into a cold Kotlin flow of DiscoveredScout
 * values. Collecting discover() acquires a multicast lock, starts discovery, and resolves each
 * found service; each successful resolve is sent into the flow. Cancelling the collector runs
 * awaitClose, which stops discovery and then releases the lock. Lost services emit nothing, so
 * collectors see only arrivals and re-announcements.
 */
package ai.valbevo.scout.discovery

import ai.valbevo.scout.model.DiscoveredScout
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Discovers Scout robots on the LAN via mDNS.
 *
 * Scout advertises type "_scout._tcp." with TXT records; "id" and "name"
 * are read here, falling back to the host address and service name.
 */
class ScoutDiscovery(
    context: Context,
    private val serviceType: String = "_scout._tcp.",
) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifi = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Stream of newly-discovered or re-announced scouts. Cold flow — cancel to stop scanning. */
    fun discover(): Flow<DiscoveredScout> = callbackFlow {
        // Hold a MulticastLock while scanning so inbound mDNS multicast
        // traffic is not filtered out.
        val multicastLock = wifi.createMulticastLock("scout-nsd").apply {
            // Reference counting means each acquire needs one matching release; the single acquire
            // here is paired with the release in awaitClose.
            setReferenceCounted(true); acquire()
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(svcType: String) {}
            override fun onStopDiscoveryFailed(svcType: String, errorCode: Int) {}
            override fun onStartDiscoveryFailed(svcType: String, errorCode: Int) {
                // Closing with an exception ends the flow with that error for the collector, and
                // the awaitClose cleanup still runs.
                close(IllegalStateException("mDNS start failed: $errorCode"))
            }

            override fun onDiscoveryStopped(svcType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}

            // Each found service starts its own resolve; a failed resolve drops that service
            // without emitting anything.
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(
                    info,
                    object : NsdManager.ResolveListener {
                        override fun onServiceResolved(resolved: NsdServiceInfo) {
                            // A resolved service without a host address is skipped.
                            val host = resolved.host?.hostAddress ?: return
                            val attrs = resolved.attributes
                            // TXT values arrive as raw bytes; a missing key gives null so the
                            // fallback in the constructor applies.
                            fun str(k: String) = attrs[k]?.let { String(it, Charsets.UTF_8) }
                            // trySend never blocks the callback thread; a result that does not fit
                            // the channel buffer, or arrives after close, is dropped.
                            trySend(
                                DiscoveredScout(
                                    deviceId = str("id") ?: host,
                                    name = str("name") ?: resolved.serviceName,
                                    host = host,
                                    port = resolved.port,
                                    source = DiscoveredScout.Source.MDNS,
                                )
                            )
                        }

                        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                    }
                )
            }
        }
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        awaitClose {
            // Stopping can throw if the listener is no longer registered, such as after a start
            // failure; runCatching lets the lock release still run.
            runCatching { nsd.stopServiceDiscovery(listener) }
            runCatching { if (multicastLock.isHeld) multicastLock.release() }
        }
    }
}
