/*
 * Holds one opened mesh device identity: fixed credential values, private copies of the
 * certificate and public key, and the shared signer that produces signatures. The byte getters
 * return fresh copies, so callers cannot alter the held arrays. Closing zeroes those copies and
 * marks the identity closed. After that, sign fails and the getters return zero-filled arrays.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.mesh.MeshNodeRole
import com.selsatia.dmr.engine.mesh.ProductionMeshDeviceIdentity
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

internal class RoomProductionMeshIdentity(
    override val radioId: Int,
    override val credentialFingerprint: String,
    override val expiresAt: Instant,
    override val networkId: String,
    override val nodeId: String,
    override val nodeRole: MeshNodeRole,
    allowedTalkgroupIds: Set<Int>,
    override val privateCallsAllowed: Boolean,
    override val revocationValidUntilMs: Long,
    canonicalSignedCertificate: ByteArray,
    publicKeySpkiDer: ByteArray,
    private val signer: DeviceIdentitySigner,
) : ProductionMeshDeviceIdentity {
    private val closed = AtomicBoolean(false)
    /**
     * Copying here means later changes to the caller's arrays do not reach this object, and
     * close's zeroing never touches them.
     */
    private val certificate = canonicalSignedCertificate.copyOf()
    private val publicKey = publicKeySpkiDer.copyOf()
    override val allowedTalkgroupIds: Set<Int> = allowedTalkgroupIds.toSet()
    override val canonicalSignedCertificate: ByteArray get() = certificate.copyOf()
    override val publicKeySpkiDer: ByteArray get() = publicKey.copyOf()

    override suspend fun sign(challenge: ByteArray): Result<ByteArray> = runCatching {
        // A closed identity makes this check throw, and runCatching turns that into a failed
        // Result instead of an exception.
        check(!closed.get()) { "MESH_DEVICE_IDENTITY_CLOSED" }
        signer.sign(challenge)
    }

    override suspend fun close(): Result<Unit> = runCatching {
        // compareAndSet lets only the first close zero the arrays; repeated or concurrent calls
        // still return success without doing anything.
        if (closed.compareAndSet(false, true)) {
            certificate.fill(0)
            publicKey.fill(0)
        }
        Unit
    }
}
