/*
 * Builds this device's mesh identity from the newest device-identity row in the Room database. The
 * row is accepted only if it is unrevoked, unexpired, recently checked for revocation, bound to
 * the signer's current public key and consistent with its stored certificate hash. open reads one
 * snapshot of the latest row and runs these checks in order. Any failed check becomes a failed
 * Result carrying that check's message.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.mesh.MeshDeviceIdentity
import com.selsatia.dmr.engine.mesh.MeshIdentityProvider
import com.selsatia.dmr.engine.mesh.MeshNodeRole
import kotlinx.coroutines.flow.first

/** Opens the mesh device identity from the latest Room device identity, bound to the signer's key. */
class RoomProductionMeshIdentityProvider(
    private val database: LinkdDatabase,
    private val signer: DeviceIdentitySigner,
    private val expectedNetworkId: String,
    private val maximumRevocationAgeMs: Long = 24 * 60 * 60 * 1000L,
    private val nowMs: () -> Long = System::currentTimeMillis,
) : MeshIdentityProvider {
    init {
        // The network id must be 8 to 128 characters: one alphanumeric character followed by 7 to
        // 127 characters from the allowed set.
        require(expectedNetworkId.matches(Regex("""[A-Za-z0-9][A-Za-z0-9._:-]{7,127}""")))
        // Maximum revocation age is bounded between one minute and seven days.
        require(maximumRevocationAgeMs in 60_000L..604_800_000L)
    }

    override suspend fun open(): Result<MeshDeviceIdentity> = runCatching {
        // Reading the clock once makes every check below judge the row against the same instant.
        val now = nowMs()
        // first() takes only the current latest emission; an empty table yields null and fails as
        // unavailable.
        val row = database.deviceIdentityDao().observeLatest().first()
            ?: error("MESH_DEVICE_IDENTITY_UNAVAILABLE")
        check(!row.revoked && row.expiresAt.toEpochMilli() > now) {
            "MESH_DEVICE_IDENTITY_NOT_CURRENT"
        }
        val revocationCheckedAtMs = row.revocationCheckedAt.toEpochMilli()
        // For example, with the one-day default of 86,400,000 ms, a revocation check made
        // 90,000,000 ms ago fails here.
        check(revocationCheckedAtMs >= now - maximumRevocationAgeMs) { "MESH_DEVICE_REVOCATION_CHECK_STALE" }
        val currentPublicKey = signer.publicKeySpkiDer()
        // The finally block zeroes the signer's key copy whether the checks pass or throw.
        try {
            check(currentPublicKey.contentEquals(row.publicKeySpki)) { "MESH_DEVICE_KEY_BINDING_MISMATCH" }
            check(sha256Mesh(row.signedCertificate) == row.certificateSha256) {
                "MESH_DEVICE_CERTIFICATE_HASH_MISMATCH"
            }
            val fingerprint = sha256Mesh(row.publicKeySpki)
            // A stored role string that names no MeshNodeRole constant makes valueOf throw,
            // failing open.
            val role = MeshNodeRole.valueOf(row.role)
            // Valid until the earlier of certificate expiry and revocation evidence expiry.
            val revocationValidUntilMs = minOf(
                row.expiresAt.toEpochMilli(),
                Math.addExact(revocationCheckedAtMs, maximumRevocationAgeMs),
            )
            // Earlier checks already ensure expiry is after now and checkedAt plus the maximum age
            // is at least now. This check therefore only rejects evidence that expires exactly at
            // now, such as checkedAt 1,000 with age 60,000 at now 61,000.
            check(revocationValidUntilMs > now) { "MESH_DEVICE_REVOCATION_EVIDENCE_EXPIRED" }
            val nodeId = meshNodeIdForSignedCertificate(row.signedCertificate)
            RoomProductionMeshIdentity(
                radioId = row.radioId,
                credentialFingerprint = fingerprint,
                expiresAt = row.expiresAt,
                networkId = expectedNetworkId,
                nodeId = nodeId,
                nodeRole = role,
                allowedTalkgroupIds = row.authorizedTalkgroupIds.toSet(),
                privateCallsAllowed = false,
                revocationValidUntilMs = revocationValidUntilMs,
                canonicalSignedCertificate = row.signedCertificate,
                publicKeySpkiDer = row.publicKeySpki,
                signer = signer,
            )
        } finally {
            currentPublicKey.fill(0)
        }
    }
}
