/*
 * Describes a remote media peer's session, route and identity keys; closing zeroes both key
 * arrays, including in any copy() sharing them.
 */
package com.selsatia.dmr.engine.cellular

data class CellularMediaPeerV1(
    val sessionId: String,
    val radioId: Int,
    val routeEpoch: Long,
    val connectionExpiresAtMs: Long,
    val deviceIdentitySpkiDer: ByteArray,
    val deviceIdentityFingerprintSha256: String,
    val e2eAgreementSpkiDer: ByteArray,
) : AutoCloseable {
    override fun close() {
        deviceIdentitySpkiDer.fill(0)
        e2eAgreementSpkiDer.fill(0)
    }
}
