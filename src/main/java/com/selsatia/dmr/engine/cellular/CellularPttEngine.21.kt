package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationEngine
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val adapters: CellularProductionAdapters,
   private val clock: Clock,
   private val scope: CoroutineScope
) : CommunicationEngine, AutoCloseable {
   private var sessionGeneration: Long = 0
    // Serializes PTT lifecycle across suspension points.
   private val pttMutex = Mutex()
   private val sessionJobs: MutableList<Job> = mutableListOf()
   private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
   private var receiveLeaseExpiryJob: Job? = null

   // Faults the session if the received lease runs out while it is still the active receive.
   private fun scheduleReceiveLeaseExpiry(
      generation: Long,
      receive: CellularFloorEvent.ReceiveStarted
   ) {
      // Only one expiry timer runs at a time; a newer receive cancels the older one.
      receiveLeaseExpiryJob?.cancel()
      val job = scope.launch {
         delay(untilExpiryMillis(receive.leaseExpiresAt))
         // The receive may have been replaced or the session restarted during the delay, so the
         // generation, call and epoch are rechecked under the PTT lock before faulting.
         val valid = pttMutex.withLock {
            generation == sessionGeneration &&
               activeReceive?.callId == receive.callId &&
               activeReceive?.sessionEpoch == receive.sessionEpoch
         }
         if (valid) {
            enterSafetyFault(
               reason = "CELLULAR_RX_LEASE_EXPIRED",
               generation = generation,
               sessionEpoch = receive.sessionEpoch,
               callId = receive.callId
            )
         }
      }
      sessionJobs.add(job)
      receiveLeaseExpiryJob = job
   }

   /**
    * Example: lease expiring 2.5 s from now gives 2500; an already-passed expiry gives 0, so the
    * check runs at once.
    */
   private fun untilExpiryMillis(expiresAt: Instant): Long =
      Duration.between(Instant.now(clock), expiresAt).toMillis().coerceAtLeast(0)

   private suspend fun unkeyLease(
      adp: CellularProductionAdapters,
      lease: CellularFloorLease
   ): Result<Unit> {
      val endTransmit = adp.liveAudio.endTransmit(lease.leaseId)
      // The floor is released even when ending the transmit failed; the result is success only if
      // both steps succeed.
      val release = adp.floorControl.releaseFloor(lease.leaseId)
      return if (endTransmit.isSuccess && release.isSuccess) {
         Result.success(Unit)
      } else {
         failure("CELLULAR_UNKEY_FAILED")
      }
   }

}
