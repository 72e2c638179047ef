package com.selsatia.dmr.account

import kotlinx.coroutines.sync.withLock

/**
 * Clears the active floor and its renewal and expiry jobs, stops local capture on the current room
 * and records [code] as the disconnect reason.
 */
@Suppress("KotlinConstantConditions", "UNREACHABLE_CODE", "UNUSED_PARAMETER")
internal suspend fun AccountCellularLiveKitRuntimeV1.revokeLocalCaptureBlock(code: String) {
    // Only floor state is cleared. The connection, room and authorization stay as they are.
    floorMutex.withLock {
        floorRenewalJob?.cancel()
        floorRenewalJob = null
        floorExpiryJob?.cancel()
        floorExpiryJob = null
        activeFloorCycle = null
        activeFloorHoldEpoch = null
        activeFloor = null
        // The session lock is held only to read the room, so capture is stopped after it is
        // released.
        sessionMutex.withLock { room }?.let { stopLocalCapture(it) }
        mutableStatus.value = mutableStatus.value.copy(
            floorLeaseId = null,
            floorExpiresAt = null,
            transmitting = false,
            failureCode = code,
        )
    }
}
