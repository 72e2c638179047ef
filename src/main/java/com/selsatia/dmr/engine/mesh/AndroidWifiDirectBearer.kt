/*
 * Builds and parses the Wi-Fi Direct service-discovery advertisement for a mesh network, and turns
 * callback-based P2P actions into suspend calls. A signed discovery beacon is encoded,
 * Base64url-encoded without padding and split into TXT entries of at most 180 characters,
 * alongside a version, a hashed network token and a chunk count. decodeBeaconChunks reverses this
 * on the receiving side. awaitAction returns when the platform reports success, throws on failure,
 * and throws if the supplied close signal completes first.
 */
package com.selsatia.dmr.engine.mesh

import android.net.wifi.p2p.WifiP2pManager
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

private const val DIRECT_CONNECT_TIMEOUT_MS = 10_000
private const val DIRECT_GROUP_FORMATION_TIMEOUT_MS = 30_000L
/**
 * Caps a beacon at 8 chunks, so at most 1440 encoded characters fit in one record.
 */
private const val DIRECT_MAX_CHUNKS = 8
private const val DIRECT_PORT = 43217
private const val DIRECT_SERVICE_TYPE = "_linkd-dmr._tcp"
private const val DIRECT_SOCKET_READY_TIMEOUT_MS = 10_000
private const val DIRECT_TXT_CHUNK_CHARS = 180
private const val MAX_DIRECT_PEERS = 64


internal fun directInstanceName(networkId: String): String {
    return "linkd-" + networkToken(networkId)
}

internal fun directTxtRecord(beacon: SignedMeshDiscoveryBeacon, networkId: String): Map<String, String> {
    val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(SignedMeshDiscoveryBeaconCodec.encode(beacon))
    val chunks = encoded.chunked(DIRECT_TXT_CHUNK_CHARS)
    require(chunks.size in 1..DIRECT_MAX_CHUNKS) { "MESH_DIRECT_BEACON_TOO_LARGE" }
    return buildMap {
        put("v", "1")
        put("n", networkToken(networkId))
        put("c", chunks.size.toString())
        chunks.forEachIndexed { index, chunk -> put("b$index", chunk) }
    }
}

internal fun decodeBeaconChunks(record: Map<String, String>): ByteArray? {
    return runCatching {
        // A missing or non-numeric count returns null directly; any later failure, such as a
        // missing or oversized chunk or invalid Base64, is caught by runCatching and also yields
        // null.
        val count = record["c"]?.toIntOrNull() ?: return null
        require(count in 1..DIRECT_MAX_CHUNKS)
        val encoded = buildString {
            for (index in 0 until count) {
                append(record["b$index"]?.takeIf { it.length <= DIRECT_TXT_CHUNK_CHARS } ?: error("MESH_DIRECT_BEACON_CHUNK_MISSING"))
            }
        }
        Base64.getUrlDecoder().decode(encoded)
    }.getOrNull()
}

internal fun networkToken(networkId: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(networkId.toByteArray(Charsets.UTF_8))
    // Keeps the first 8 digest bytes as 16 lowercase hex characters, so the record carries this
    // token and not the network id itself.
    return digest.take(8).joinToString("") { byte -> "%02x".format(byte) }
}

@Suppress("MissingPermission")
internal suspend fun WifiP2pManager.awaitAction(
    channel: WifiP2pManager.Channel,
    closeSignal: CompletableDeferred<Unit>,
    operation: (WifiP2pManager, WifiP2pManager.ActionListener) -> Unit,
) {
    val result = CompletableDeferred<Unit>()
    operation(this, object : WifiP2pManager.ActionListener {
        override fun onSuccess() {
            result.complete(Unit)
        }

        override fun onFailure(reason: Int) {
            result.completeExceptionally(
                RealMeshBearerException("MESH_BEARER_DISCOVERY_FAILED_$reason"),
            )
        }
    })
    // Whichever of the action result or the close signal completes first decides the outcome; a
    // platform failure is rethrown here with its reason code in the message.
    select {
        result.onAwait { }
        closeSignal.onAwait { throw RealMeshBearerException("MESH_BEARER_CLOSED") }
    }
}
