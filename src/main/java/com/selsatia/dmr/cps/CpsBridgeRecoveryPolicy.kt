package com.selsatia.dmr.cps

object CpsBridgeRecoveryPolicy {
    /** Bridge methods used to resolve a pending import. */
    val resolutionMethods = setOf("status", "finalizeImport", "rollbackImport")

    /** Allowed only for the pending token while it is applying or committed. */
    fun transactionReadAllowed(
        pendingToken: String?,
        requestedToken: String,
        state: CpsStageState,
    ): Boolean =
        pendingToken == requestedToken &&
            state in setOf(
                CpsStageState.APPLYING,
                CpsStageState.COMMIT_UNVERIFIED,
                CpsStageState.COMMITTED,
            )

    /** A receipt may authorize rollback unless it is already finalized or rolled back. */
    fun durableReceiptAuthorizesRollback(state: CpsStageState): Boolean =
        state !in setOf(CpsStageState.FINALIZED, CpsStageState.ROLLED_BACK)

    /**
     * FINALIZED and ROLLED_BACK are the same states that stop a receipt from authorizing rollback.
     */
    fun isTerminalCleanupState(state: CpsStageState): Boolean =
        state in setOf(CpsStageState.FINALIZED, CpsStageState.ROLLED_BACK)

    /** True when the pending token itself has reached a terminal cleanup state. */
    fun mustWithholdTerminalStatus(
        state: CpsStageState,
        pendingToken: String?,
        requestedToken: String,
    ): Boolean = isTerminalCleanupState(state) && pendingToken == requestedToken

    /** Durable tokens plus the retained token, deduplicated and sorted. */
    fun cleanupTokens(
        durableTokens: List<String>,
        retainedToken: String?,
    ): List<String> =
        (durableTokens + listOfNotNull(retainedToken)).distinct().sorted()

    /** Retry deadline for a receipt whose expiry is unknown. */
    fun unknownReceiptRetryExpiry(
        nowEpochMs: Long,
        retryMillis: Long,
    ): Long {
        // addExact throws ArithmeticException on overflow instead of wrapping to a past deadline.
        require(nowEpochMs >= 0 && retryMillis > 0)
        return Math.addExact(nowEpochMs, retryMillis)
    }

    /** Prefer an unexpired receipt expiry; otherwise use the bounded unknown retry. */
    fun recoveryRecheckExpiry(
        nowEpochMs: Long,
        receiptExpiryEpochMs: Long?,
        retryMillis: Long,
    ): Long =
        if (receiptExpiryEpochMs != null && receiptExpiryEpochMs > nowEpochMs) {
            // A receipt expiring exactly now counts as expired and falls back to the retry
            // deadline.
            receiptExpiryEpochMs
        } else {
            unknownReceiptRetryExpiry(nowEpochMs, retryMillis)
        }

    /** Delay until the expiry has passed, capped at [maxDelayMillis]. */
    fun recoveryDelayMillis(
        nowEpochMs: Long,
        expiresAtEpochMs: Long,
        maxDelayMillis: Long,
    ): Long {
        require(nowEpochMs >= 0 && expiresAtEpochMs >= 0)
        require(maxDelayMillis > 0)
        // Example: now 1000, expiry 1500, cap 10000 gives 501; an expiry already passed gives 1.
        val remainingMillis = (expiresAtEpochMs - nowEpochMs).coerceAtLeast(0)
        // A long wait is split into capped delays, so the caller re-checks before the expiry.
        if (remainingMillis >= maxDelayMillis) return maxDelayMillis
        // One extra millisecond so the expiry has passed when the delay ends.
        return remainingMillis + 1
    }
}
