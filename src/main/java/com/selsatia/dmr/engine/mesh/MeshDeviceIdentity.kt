/*
 * Device identity that signs challenges and closes through suspend calls, reporting failures as
 * Result values.
 */
package com.selsatia.dmr.engine.mesh

import java.time.Instant

interface MeshDeviceIdentity {
    val radioId: Int
    val credentialFingerprint: String
    val expiresAt: Instant

    suspend fun sign(challenge: ByteArray): Result<ByteArray>

    suspend fun close(): Result<Unit>
}
