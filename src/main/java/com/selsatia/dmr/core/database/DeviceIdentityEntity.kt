/*
 * Holds one device's certificate-backed identity: its radio ID, key and certificate bytes, role,
 * permitted talkgroups, expiry and revocation state.
 */
package com.selsatia.dmr.core.database

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * radioId is unique, so no two identities share a radio ID. The other indexes serve the expiry and
 * revocation filters in DeviceIdentityDao.
 */
@Entity(
    tableName = "device_identities",
    indices = [Index(value = ["radioId"], unique = true), Index("expiresAt"), Index("revoked"), Index("revocationCheckedAt")],
)
/**
 * The generated equals compares the ByteArray fields by reference, so two instances holding equal
 * bytes compare unequal.
 */
data class DeviceIdentityEntity(
    @PrimaryKey val id: String,
    val radioId: Int,
    val alias: String,
    val publicKeySpki: ByteArray,
    val signedCertificate: ByteArray,
    val certificateSha256: String,
    val role: String,
    val authorizedTalkgroupIds: List<Int>,
    val expiresAt: Instant,
    val revoked: Boolean,
    val revocationCheckedAt: Instant,
    val verificationEvidenceId: String,
)
