package com.selsatia.dmr.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountCellularLiveKitRuntimeV1 : AccountCellularMediaRuntime {
  @Volatile
  internal var activeFloor: AccountCellularFloorLease? = null

  @Volatile
  internal var activeFloorCycle: Long? = null

  @Volatile
  internal var activeFloorHoldEpoch: Long? = null

  internal var floorExpiryJob: Job? = null
  internal var floorRenewalJob: Job? = null

  private val scope: CoroutineScope
  private val mutableStatus = MutableStateFlow(AccountCellularMediaStatus())

  internal fun scheduleAuthorizationExpiry(
    authorization: AccountCellularAuthorization,
    grant: AccountCellularLiveKitGrant,
    expectedGeneration: Long,
    expectedRoom: AccountCellularRoom,
  ) {
    // Started only once the job has been installed for this generation.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      delay(until(grant.authorizationLease.expiresAt))
      val context = ReadyContext(expectedGeneration, authorization, grant, expectedRoom)
      // A newer grant replaces authorizationExpiresAt, so a timer left over from an older grant
      // matches nothing and never fails the session.
      val expired = sessionStillOwned(context) &&
        mutableStatus.value.authorizationExpiresAt == grant.authorizationLease.expiresAt
      if (expired) {
        failClosed("ACCOUNT_CELLULAR_AUTHORIZATION_EXPIRED", context, true)
      }
    }
    // The job is started only if it was installed for this generation; otherwise it is cancelled
    // before it ever runs its delay.
    if (installAuthorizationExpiryJob(expectedGeneration, job)) {
      job.start()
      return
    }
    job.cancel()
  }

  private fun startFloorRenewal(
    context: ReadyContext,
    initial: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
  ) {
    // Cancels any earlier renewal loop so two loops never renew the floor at once.
    floorRenewalJob?.cancel()
    this.floorRenewalJob = scope.launch {
      renewFloorWhileCurrent(initial, context, floorCycle, holdEpoch)
    }
  }

  // True only while the same lease, floor cycle and hold epoch are still active and pressed.
  internal fun floorRenewalStillCurrent(
    context: ReadyContext,
    renewing: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
  ): Boolean {
    // The volatile lease is read once so the null check and the id, requestId and hardExpiresAt
    // comparisons all see the same lease.
    val activeFloor = this.activeFloor
    val snapshot = pressedStateSnapshot()
    return activeFloorCycle == floorCycle && activeFloor != null &&
      activeFloorHoldEpoch == holdEpoch &&
      activeFloor.id == renewing.id &&
      activeFloor.requestId == renewing.requestId &&
      activeFloor.hardExpiresAt == renewing.hardExpiresAt &&
      mutableStatus.value.transmitting && snapshot.mask != 0 &&
      snapshot.holdEpoch == holdEpoch && contextStillCurrent(context)
  }

  internal suspend fun failClosedFloorRenewal(
    context: ReadyContext,
    floor: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
    code: String,
    permitServerRevalidation: Boolean = false,
  ) {
    revokeAndDisconnectFloorRenewal(context, floor, floorCycle, holdEpoch, code, permitServerRevalidation)
  }

  private suspend fun revokeAndDisconnectFloorRenewal(
    context: ReadyContext,
    floor: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
    code: String,
    permitServerRevalidation: Boolean,
  ): Result<Unit> = localRevocationOperation {
    // Revocation must finish even if the caller is cancelled.
    withContext(NonCancellable) {
      disconnectFloorRenewal(context, floor, floorCycle, holdEpoch, code, permitServerRevalidation)
    }
  }

  internal fun scheduleFloorExpiry(
    context: ReadyContext,
    floor: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
  ) {
    // Only one floor expiry timer runs at a time; the previous one is cancelled before the next is
    // launched.
    floorExpiryJob?.cancel()
    this.floorExpiryJob = scope.launch {
      delay(until(floor.expiresAt))
      // A renewal that moved floorExpiresAt makes this timer a no-op, so only the lease still in
      // force can expire the floor.
      val expired = mutableStatus.value.floorExpiresAt == floor.expiresAt &&
        floorRenewalStillCurrent(context, floor, floorCycle, holdEpoch)
      if (expired) {
        failClosedFloorRenewal(context, floor, floorCycle, holdEpoch, "ACCOUNT_CELLULAR_FLOOR_EXPIRED")
      }
    }
  }
}
