/*
 * Holds one pending admin action and validates it on construction. Any bad value throws
 * IllegalArgumentException with a fixed code as its message.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionType
import java.time.Instant

data class AccountAdminIntentJournal(
    val actorUserId: String,
    val talkgroupId: String,
    val operationFingerprintHash: String,
    val idempotencyKey: String,
    val action: LinkdAdminActionType,
    val targetUserId: String,
    val reason: String,
    val suspendSeconds: Int?,
    val targetDeviceId: String?,
    val createdAt: Instant,
) {
    init {
        require(operationFingerprintHash.matches(SHA_256_HEX)) {
            "ACCOUNT_ADMIN_FINGERPRINT_INVALID"
        }
        // Every ID must pass isCanonicalUuid. A null targetDeviceId is allowed, but a present one
        // is checked too.
        require(
            isCanonicalUuid(actorUserId) &&
                isCanonicalUuid(talkgroupId) &&
                isCanonicalUuid(idempotencyKey) &&
                isCanonicalUuid(targetUserId) &&
                (targetDeviceId == null || isCanonicalUuid(targetDeviceId)),
        ) {
            "ACCOUNT_ADMIN_JOURNAL_ID_INVALID"
        }
        // Surrounding whitespace is rejected rather than trimmed: " ban " fails, while "ban" (3
        // characters) passes.
        require(reason == reason.trim() && reason.length in 3..300) {
            "ACCOUNT_ADMIN_REASON_INVALID"
        }
        // The range runs from one minute (60) to seven days (604,800 seconds). A null value skips
        // the check.
        require(suspendSeconds == null || suspendSeconds in 60..604_800) {
            "ACCOUNT_ADMIN_SUSPEND_INVALID"
        }
        // The epoch instant and any earlier instant fail.
        require(createdAt.toEpochMilli() > 0L) { "ACCOUNT_ADMIN_CREATED_AT_INVALID" }
    }
}
