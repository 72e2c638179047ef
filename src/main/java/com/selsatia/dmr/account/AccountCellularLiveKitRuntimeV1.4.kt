package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCellularLiveKitRuntimeV1(
    private val api: AccountApiClient,
    private val now: () -> Instant,
) : AccountCellularMediaRuntime {
    private companion object

    private val floorMutex = Mutex()
    private val floorCycleCounter = AtomicLong(0L)
    private val pressEpoch = AtomicLong(0L)
    private val mutableStatus: MutableStateFlow<AccountCellularMediaStatus> =
        MutableStateFlow(AccountCellularMediaStatus())
    @Volatile private var room: AccountCellularRoom? = null
    @Volatile private var activeFloor: AccountCellularFloorLease? = null
    @Volatile private var activeFloorCycle: Long? = null
    @Volatile private var activeFloorHoldEpoch: Long? = null
    override suspend fun requestFloor(source: PttInputSource): Result<AccountCellularFloorDecision> {
        val pressed = updatePressedState { it or source.bit() }
        // Only a change in the pressed bits starts a floor request. A repeated press reports the
        // current transmit state, or asks for a release first.
        if (!pressed.changed) {
            return Result.success(
                if (mutableStatus.value.transmitting)
                    AccountCellularFloorDecision.Granted
                else
                    AccountCellularFloorDecision.Denied("ACCOUNT_CELLULAR_RELEASE_TO_ARM")
            )
        }
        // This is read before waiting on the mutex, so a release that happens while the request is
        // in flight makes pressStillCurrent fail.
        val pressGeneration = pressEpoch.get()
        return operation {
            floorMutex.withLock {
                if (activeFloor != null && mutableStatus.value.transmitting) {
                    // The same hold epoch means this hold already owns the floor. A floor from an
                    // earlier hold is ended before a new one is requested.
                    if (activeFloorHoldEpoch == pressed.holdEpoch) {
                        return@withLock AccountCellularFloorDecision.Granted
                    }
                    endFloorLocked("ACCOUNT_CELLULAR_PTT_RELEASED", retry = false)
                        ?.let { releaseFloorBestEffort(it) }
                }
                val context = currentReadyContext()
                    ?: return@withLock AccountCellularFloorDecision.Denied(
                        "ACCOUNT_CELLULAR_LIVE_GRANT_REQUIRED"
                    )
                if (!pressStillCurrent(source, pressGeneration, pressed.holdEpoch)) {
                    return@withLock AccountCellularFloorDecision.Denied(
                        "ACCOUNT_CELLULAR_PTT_RELEASED"
                    )
                }
                // Each attempt gets a fresh key, and validateFloorGrant checks the reply against
                // it.
                val idempotencyKey = UUID.randomUUID().toString()
                val floor = try {
                    api.requestCellularFloor(
                        authorization = context.authorization.bearerToken,
                        authorizationLeaseId = context.grant.authorizationLease.id,
                        idempotencyKey = idempotencyKey,
                    )
                } catch (exception: AccountApiException) {
                    // A busy floor is a transient denial, not a failure. Every other API error
                    // propagates.
                    if (exception.code == "FLOOR_BUSY") {
                        return@withLock AccountCellularFloorDecision.Denied(
                            "ACCOUNT_CELLULAR_FLOOR_BUSY",
                            transientBusy = true,
                        )
                    }
                    throw exception
                }
                validateFloorGrant(floor, idempotencyKey, context.grant.floor, now())
                // The network call can outlast the grant or the press, so a floor won after either
                // ended is handed back at once.
                if (!contextStillCurrent(context) ||
                    !pressStillCurrent(source, pressGeneration, pressed.holdEpoch)
                ) {
                    releaseFloorBestEffort(context, floor)
                    return@withLock AccountCellularFloorDecision.Denied(
                        "ACCOUNT_CELLULAR_PTT_RELEASED"
                    )
                }
                // The lease must still have at least 100 ms left before the microphone is opened.
                if (!floor.expiresAt.isAfter(now().plusMillis(100L))) {
                    releaseFloorBestEffort(context, floor)
                    return@withLock AccountCellularFloorDecision.Denied("ACCOUNT_CELLULAR_FLOOR_EXPIRED")
                }
                val enabled = enableMicrophoneAfterFloor(context.room, floor.expiresAt)
                // Enabling the microphone can take time, so every check, including the 100 ms
                // margin, runs again.
                if (!enabled ||
                    !contextStillCurrent(context) ||
                    !pressStillCurrent(source, pressGeneration, pressed.holdEpoch) ||
                    !floor.expiresAt.isAfter(now().plusMillis(100L))
                ) {
                    // Capture stops before the floor is released, so no audio is sent without a
                    // lease.
                    stopLocalCapture(context.room)
                    releaseFloorBestEffort(context, floor)
                    return@withLock AccountCellularFloorDecision.Denied(
                        if (!enabled) {
                            "ACCOUNT_CELLULAR_MICROPHONE_ENABLE_FAILED"
                        } else {
                            "ACCOUNT_CELLULAR_PTT_RELEASED"
                        }
                    )
                }
                // Expiry and renewal tasks carry this cycle and the hold epoch so they can tell
                // whether a later floor has replaced theirs.
                val cycle = floorCycleCounter.incrementAndGet()
                activeFloor = floor
                activeFloorCycle = cycle
                activeFloorHoldEpoch = pressed.holdEpoch
                val current = mutableStatus.value
                mutableStatus.value = current.copy(
                    floorLeaseId = floor.id,
                    floorExpiresAt = floor.expiresAt,
                    transmitting = true,
                    reconnecting = false,
                    lastError = null,
                )
                scheduleFloorExpiry(context, floor, cycle, pressed.holdEpoch)
                startFloorRenewal(context, floor, cycle, pressed.holdEpoch)
                AccountCellularFloorDecision.Granted
            }
        }.recoverCatching { exception ->
            clearSource(source)
            // The source bit is cleared first, so the next press counts as a change and retries.
            throw exception
        }
    }

}
