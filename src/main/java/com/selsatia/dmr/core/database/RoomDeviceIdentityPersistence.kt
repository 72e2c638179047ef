/*
 * Persists device identity data through Room: single-use claims on provisioning grants, and
 * verified device certificates with their public keys. Both operations wrap their work in
 * runCatching, so failed checks and database errors come back as a failed Result rather than being
 * thrown to the caller.
 */
package com.selsatia.dmr.core.database

import com.selsatia.dmr.core.identity.DeviceIdentityPersistence
import com.selsatia.dmr.core.identity.PersistedDeviceIdentity
import java.security.MessageDigest
import java.time.Instant

class RoomDeviceIdentityPersistence(
    private val database: LinkdDatabase,
) : DeviceIdentityPersistence {
    override suspend fun claimProvisioningGrant(
        grantId: String,
        expiresAtMs: Long,
    ): Result<Boolean> = runCatching {
        // The grant id must be 3 to 128 characters of letters, digits, '.', '_', ':' or '-'; any
        // other id fails the Result before the database is touched.
        require(grantId.matches(Regex("[A-Za-z0-9._:-]{3,128}"))) { "PROVISIONING_GRANT_ID_INVALID" }
        val claim = ProvisioningGrantClaimEntity(
            grantId = grantId,
            expiresAt = Instant.ofEpochMilli(expiresAtMs),
        )
        // A row id of -1 means the claim was not inserted, which is reported as false; any other
        // id means this call took the grant.
        database.provisioningGrantClaimDao().claim(claim) != -1L
    }

    override suspend fun persistVerifiedIdentity(
        identity: PersistedDeviceIdentity,
        devicePublicKeySpkiDer: ByteArray,
    ): Result<Unit> = runCatching {
        // Keys shorter than 32 bytes or longer than 4096 bytes are rejected before hashing.
        require(devicePublicKeySpkiDer.size in 32..4096) { "DEVICE_PUBLIC_KEY_INVALID" }
        val publicKey = devicePublicKeySpkiDer.copyOf()
        try {
            // The comparison is exact against the lowercase hex that sha256Hex produces, so an
            // uppercase fingerprint would not match.
            require(sha256Hex(publicKey) == identity.publicKeyFingerprintSha256Hex) { "DEVICE_PUBLIC_KEY_FINGERPRINT_MISMATCH" }
            val certificateJson = identity.canonicalCertificateJson
            val certificateJsonBytes = certificateJson.toByteArray(Charsets.UTF_8)
            val claims = identity.claims
            val talkgroups = claims.allowedTalkgroupIds.map {
                // toIntExact throws ArithmeticException for values outside the Int range; the next
                // check then limits ids to 1..16777215, so 16777215 passes while 0 and 16777216
                // fail.
                val talkgroupId = Math.toIntExact(it)
                require(talkgroupId in 1..0xFF_FFFF) { "DEVICE_TALKGROUP_ID_INVALID" }
                talkgroupId
            }
            // The row is written as not revoked, with the verification time as its revocation
            // check time and an evidence id of the form "certificateId:trustedIssuerKeyId".
            database.deviceIdentityDao().upsert(
                DeviceIdentityEntity(
                    id = claims.certificateId,
                    radioId = claims.radioId,
                    alias = claims.alias,
                    publicKeySpki = publicKey,
                    signedCertificate = certificateJsonBytes,
                    certificateSha256 = sha256Hex(certificateJsonBytes),
                    role = claims.role.name,
                    authorizedTalkgroupIds = talkgroups,
                    expiresAt = Instant.ofEpochMilli(claims.expiresAtMs),
                    revoked = false,
                    revocationCheckedAt = Instant.ofEpochMilli(identity.verifiedAtEpochMillis),
                    verificationEvidenceId = "${claims.certificateId}:${identity.trustedIssuerKeyId}",
                ),
            )
        } finally {
            // Wipe the local copy of the key whether or not the upsert succeeded.
            publicKey.fill(0)
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits, giving a 64-character string.
 */
private fun sha256Hex(value: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(value)
    .joinToString(separator = "") { "%02x".format(it) }
