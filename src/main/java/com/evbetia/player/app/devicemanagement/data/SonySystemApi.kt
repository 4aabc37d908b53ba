/*
 * Resolves a device MAC address for Sony devices by reading a cached value from SharedStore and,
 * when none is stored, starting a background fetch. getMacAddress returns the cached value or
 * null, and on a Sony device calls fetchMacAddressAsync. That runs fetchMacAddress, which parses
 * getNetworkSettings output through extractMacAddress and writes any address back to the store for
 * later calls. A shared in-flight flag keeps at most one background fetch running.
 */
package com.evbetia.player.app.devicemanagement.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.store.SharedStore
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils

object SonySystemApi {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later launches.
     */
    private val fetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set by compareAndSet before launch and cleared in finally, so a throwing fetch still allows
     * a later retry.
     */
    private val macFetchInFlight = AtomicBoolean(false)
    private val preferredInterfaces = listOf("eth0", "wlan0", "p2p1")

    data class SonyNetworkSettings(
        val netif: String?,
        val hwAddr: String?
    )

    suspend fun getNetworkSettings(psk: String? = "YOUR_SONY_PSK"): Result<JsonObject> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val api = RestAPI(psk.orEmpty())
                // The response is stringified and re-parsed with Gson, and runCatching captures a
                // non-object response as a failed Result.
                JsonParser.parseString(api.networkSettings.toString()).asJsonObject
            }
        }
    }

    suspend fun fetchMacAddress(psk: String? = "YOUR_SONY_PSK"): Result<String> {
        return withContext(Dispatchers.IO) {
            // mapCatching turns a missing address into a failed Result, so network and parsing
            // errors reach callers through the same failure path.
            getNetworkSettings(psk).mapCatching { response ->
                extractMacAddress(response)
                    ?: throw IllegalStateException("Sony getNetworkSettings returned no usable MAC address")
            }
        }
    }

    @JvmStatic
    fun getMacAddress(
        sharedStore: SharedStore,
        isSonyDevice: Boolean
    ): String? {
        // On a Sony device with an empty store, the first call returns null, and the address only
        // appears on a later call once the fetch has stored it.
        val storedMacAddress = sharedStore.macAddress
        if (StringUtils.isNotBlank(storedMacAddress)) {
            return storedMacAddress
        }

        if (isSonyDevice) {
            fetchMacAddressAsync(sharedStore)
        }

        return null
    }

    @JvmStatic
    fun extractMacAddress(response: JsonObject?): String? {
        if (response == null || !response.has("result")) {
            return null
        }

        val resultChunks = response.getAsJsonArray("result") ?: return null
        if (resultChunks.size() == 0) {
            return null
        }

        // Only the first element of result is read. It must itself be an array of interface
        // objects, or asJsonArray throws.
        val networkList = resultChunks.firstOrNull()?.asJsonArray ?: return null
        val interfaces = networkList.mapNotNull { item ->
            val obj = item?.asJsonObject ?: return@mapNotNull null
            SonyNetworkSettings(
                obj.getAsJsonPrimitive("netif")?.asString,
                obj.getAsJsonPrimitive("hwAddr")?.asString
            )
        }

        // For example, " aa-bb-cc-dd-ee-ff " is trimmed, passes the zero checks and becomes
        // "AA-BB-CC-DD-EE-FF".
        fun formatMac(network: SonyNetworkSettings): String? {
            return sanitizeMacAddress(network.hwAddr)
                ?.replace(':', '-')
                ?.uppercase(Locale.ROOT)
        }

        // Preferred interfaces first, then any interface with a usable address.
        return preferredInterfaces
            .asSequence()
            .mapNotNull { preferredInterface ->
                interfaces.firstOrNull { it.netif.equals(preferredInterface, ignoreCase = true) }
            }
            .mapNotNull(::formatMac)
            .firstOrNull()
            ?: interfaces.asSequence().mapNotNull(::formatMac).firstOrNull()
    }

    private fun fetchMacAddressAsync(sharedStore: SharedStore) {
        // Only one fetch runs at a time.
        if (!macFetchInFlight.compareAndSet(false, true)) {
            return
        }

        fetchScope.launch {
            try {
                val result = fetchMacAddress()

                result.getOrNull()?.let { macAddress ->
                    sharedStore.macAddress = macAddress
                    AppContext.logger().debug(
                        "SonySystemApi",
                        "Stored Sony MAC address for reuse: $macAddress"
                    )
                }

                // Success and failure are checked separately, and exactly one of getOrNull and
                // exceptionOrNull is non-null.
                result.exceptionOrNull()?.let { error ->
                    AppContext.logger().error("SonySystemApi", "Sony getNetworkSettings failed", error)
                }
            } finally {
                macFetchInFlight.set(false)
            }
        }
    }

    private fun sanitizeMacAddress(macAddress: String?): String? {
        val normalized = macAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        // Rejects all-zero and placeholder addresses.
        val uppercased = normalized.replace('-', ':').uppercase(Locale.ROOT)
        // Dashes were mapped to colons first, so "00-00-00-00-00-00" is rejected as well.
        if (uppercased == "00:00:00:00:00:00" || uppercased == "02:00:00:00:00:00") {
            return null
        }

        // Returns the trimmed input with its original separators and case, and formatMac converts
        // it to the dashed uppercase form.
        return normalized
    }
}
