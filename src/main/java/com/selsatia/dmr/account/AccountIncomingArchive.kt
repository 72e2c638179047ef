/*
 * Holds one received audio clip as raw PCM bytes with its sample format, start and end times,
 * talkgroup, receiver and sender identities, optional RF ids and a digest string; sha256Hex
 * produces such digests.
 */
package com.selsatia.dmr.account

import java.security.MessageDigest
import java.time.Instant

/**
 * Data-class equals and hashCode compare pcm by array reference, not by content.
 */
data class AccountIncomingArchive(
    val archiveId: String,
    val talkgroupId: String,
    val receiverDeviceId: String,
    val senderParticipantIdentity: String,
    val rfSource: Boolean = false,
    val rfSourceId: Int? = null,
    val rfTargetId: Int? = null,
    val startedAt: Instant,
    val endedAt: Instant,
    val sampleRateHz: Int,
    val channelCount: Int,
    val bitsPerSample: Int,
    val pcmSha256: String,
    val pcm: ByteArray,
)

// Lower-case hex SHA-256 digest of the given bytes.
internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
