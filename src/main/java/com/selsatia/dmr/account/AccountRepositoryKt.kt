/*
 * Shared helpers for the account layer: finding the owner archive talkgroup, normalising talkgroup
 * id strings, fingerprinting admin-action parameters, stripping radio state from client state,
 * turning failures into user-facing text, judging whether an admin failure left the server state
 * unknown, and phrasing completion notices. accountAdminOperationFingerprintHash builds its digest
 * by passing a fixed ordered list of fields to sha256Hex. The JvmName annotation pins the JVM
 * class name that holds these functions.
 */
@file:JvmName("AccountRepositoryKt")

package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionEffect
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdCompletedAdminAction
import com.selsatia.dmr.core.model.LinkdRadioCapabilities

import java.security.MessageDigest
import java.util.UUID

private const val OWNER_ARCHIVE_TALKGROUP_ID = "3cfe052c-8fd0-4dad-9ef7-ef55692bd284"
private const val OWNER_ARCHIVE_USER_ID = "c092db63-8290-4bad-81ac-3e61029d9294"
private const val OWNER_ARCHIVE_DEVICE_ID = "27e31b57-268d-4c07-a2c8-d517263da22d"

/**
 * singleOrNull yields the id only when exactly one talkgroup has the archive id and the OWNER
 * role; no match, or a duplicate match, gives null.
 */
internal fun ownerIncomingArchiveTalkgroupId(talkgroups: List<LinkdCloudTalkgroup>): String? = talkgroups
    .singleOrNull { talkgroup ->
        talkgroup.id == OWNER_ARCHIVE_TALKGROUP_ID &&
            talkgroup.role == LinkdTalkgroupRole.OWNER
    }
    ?.id

/**
 * Null or blank input returns null; otherwise the value is trimmed, must match the 8-4-4-4-12 hex
 * pattern, and is returned in UUID.toString form, so "AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE"
 * becomes lowercase.
 */
internal fun canonicalAccountTalkgroupId(value: String?): String? {
    val candidate = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // The regex runs first because UUID.fromString also accepts short groups such as "1-2-3-4-5",
    // which would otherwise canonicalise to a different string.
    if (!candidate.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) {
        return null
    }
    return runCatching { UUID.fromString(candidate).toString() }.getOrNull()
}

/**
 * reason is trimmed, so "x " and "x" give the same hash, and a null suspendSeconds or
 * targetDeviceId becomes an empty string, so null and "" fingerprint identically.
 */
internal fun accountAdminOperationFingerprintHash(
    action: LinkdAdminActionType,
    targetUserId: String,
    reason: String,
    suspendSeconds: Int?,
    targetDeviceId: String?,
): String = sha256Hex(
    action.name,
    targetUserId,
    reason.trim(),
    suspendSeconds?.toString().orEmpty(),
    targetDeviceId.orEmpty(),
)

internal fun sha256Hex(vararg parts: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        val bytes = part.toByteArray(Charsets.UTF_8)
        try {
            // Length-prefix each part so different splits of the same text hash differently.
            digest.update(bytes.size.toString().toByteArray(Charsets.US_ASCII))
            // A zero byte separates the length from the content, so the part "ab" feeds "2", 0,
            // 'a', 'b'.
            digest.update(0)
            digest.update(bytes)
        } finally {
            // Only the temporary byte copy is wiped; the caller's String is untouched.
            bytes.fill(0)
        }
    }
    // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}

/**
 * Only these radio-related fields change; every other field of the state is kept by copy.
 */
internal fun AccountClientState.withoutRadioExperience(): AccountClientState = copy(
    selectedTalkgroupId = null,
    adminRecovery = null,
    roster = null,
    radioCapabilities = LinkdRadioCapabilities.Unavailable,
    radioExperienceError = null,
)

/**
 * Known API codes get fixed wording, other API messages and argument or state messages are cut to
 * 240 characters, and any other throwable shows only generic text. GROUP_SUSPENDED adds the
 * suspendedUntil field error when present.
 */
internal fun safeAccountError(failure: Throwable): String = when (failure) {
    is AccountApiException -> when (failure.code) {
        "GROUP_ACCESS_REVOKED" -> "Your access to this group was revoked. Select another group or contact an owner."
        "TARGET_NOT_ONLINE" -> "That radio is not active right now. Call alerts require an active app session."
        "GROUP_SUSPENDED" -> failure.fieldErrors["suspendedUntil"]?.let { until ->
            "Cellular access to this group is suspended until $until. Contact an owner or admin."
        } ?: "Cellular access to this group is suspended. Contact an owner or admin."
        else -> failure.message.take(240)
    }
    is IllegalArgumentException -> failure.message?.take(240) ?: "Check the entered information."
    is IllegalStateException -> failure.message?.take(240) ?: "The request could not be completed."
    else -> "The request could not be completed."
}

// True when the server may or may not have applied the action, so it must be reconciled.
internal fun Throwable.isAmbiguousAdminResult(): Boolean = when (this) {
    is AccountApiException -> httpStatus == null ||
        httpStatus == 408 ||
        httpStatus == 429 ||
        httpStatus in 500..599 ||
        code == "RATE_LIMITED"
    is AccountProtocolException -> true
    is IllegalArgumentException -> false
    else -> true
}

/**
 * For Restored, the flags are checked in order, so membershipRestored wins even when the other two
 * are also set. Other effects print the action name with underscores as spaces, so A_B gives "A B
 * completed. Refreshing roster."
 */
internal fun LinkdCompletedAdminAction.operatorNotice(): String = when (val effect = this.effect) {
    is LinkdAdminActionEffect.Restored -> when {
        effect.membershipRestored -> "Membership restored and the ban was removed."
        effect.suspensionCleared -> "Suspension cleared. Cellular access can resume."
        effect.banRemoved -> "Ban removed."
        else -> "The restore request completed with no reported access change."
    }
    else -> "${action.name.replace('_', ' ')} completed. Refreshing roster."
}
