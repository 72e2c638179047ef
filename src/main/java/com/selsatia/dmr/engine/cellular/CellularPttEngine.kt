package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import java.time.Duration

private const val STALE_EVENT_CODE = "CELLULAR_STALE_SESSION_EVENT"

private const val ALLOWED_CLOCK_SKEW_SECONDS: Long = 30

public const val CELLULAR_RELAY_RECOVERY_HARD_TIMEOUT_MS: Long = 60_000

private const val MAX_ACKNOWLEDGED_EMERGENCY_IDS = 1_024

private const val OWNER_TEST_EXPIRY_POLL_INTERVAL_MS: Long = 250

@JvmField
internal val MAXIMUM_SCAN_SESSION_START_AGE: Duration = Duration.ofMinutes(1)

@JvmField
internal val MAXIMUM_EMERGENCY_EVENT_AGE: Duration = Duration.ofMinutes(5)

// Sentinel markers compared by identity.
@JvmField
internal val INVALID_RECEIVE_END = Any()

@JvmField
internal val INVALID_LEASE = Any()

internal fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(CellularOperationException(macStableCode = code, cause = cause))

/**
 * A denial is a successful Result holding PttGrant.Denied. Only operational errors from failure()
 * come back as Result.failure.
 */
internal fun denied(reason: PttDenyReason, code: String): Result<PttGrant> =
    Result.success(PttGrant.Denied(reason = reason, macStableCode = code))

internal fun unavailablePtt(code: String): Result<PttGrant> =
    denied(PttDenyReason.TRANSPORT_UNAVAILABLE, code)

/**
 * 64 hex characters, matching a 32-byte digest in either letter case.
 */
internal fun String.isSha256(): Boolean = length == 64 && all { it in "0123456789abcdefABCDEF" }

/**
 * isLetterOrDigit accepts Unicode letters and digits, not only ASCII. Length must be 3 to 128.
 */
internal fun String.isSafeIdentifier(): Boolean = length in 3..128 &&
    all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }

/**
 * The exhaustive when makes a new floor event variant without an epoch a compile error.
 */
private fun CellularFloorEvent.sessionEpoch(): Long = when (this) {
    is CellularFloorEvent.ReceiveStarted -> sessionEpoch
    is CellularFloorEvent.ReceiveEnded -> sessionEpoch
    is CellularFloorEvent.LeaseRevoked -> sessionEpoch
    is CellularFloorEvent.HangTimeStarted -> sessionEpoch
    is CellularFloorEvent.HangTimeEnded -> sessionEpoch
    is CellularFloorEvent.RelayMetrics -> sessionEpoch
    is CellularFloorEvent.RelayChanged -> sessionEpoch
    is CellularFloorEvent.SessionFault -> sessionEpoch
}

private fun CellularAudioEvent.sessionEpoch(): Long = when (this) {
    is CellularAudioEvent.Fault -> sessionEpoch
    is CellularAudioEvent.UnkeyStateUnknown -> sessionEpoch
}
