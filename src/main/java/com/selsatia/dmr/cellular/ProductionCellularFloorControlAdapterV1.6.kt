package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionCellularFloorControlAdapterV1(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    private val scope: CoroutineScope,
) : CellularFloorControlAdapter {
  private val mutex: Mutex = Mutex()

  private var connection: Connection? = null
  private var selectedRoute: CellularChannelRoute? = null
  private var localLeaseId: String? = null
  private var observedRemoteLease: CellularBackendFloorLeaseV1? = null
  private var pollJob: Job? = null
  private var connectionRevision = 0L

  override suspend fun disconnect(): Result<Unit> =
      try {
        closeLocalState()
        Result.success(Unit)
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Throwable) {
        Result.failure(CellularFloorControlExceptionV1(cause.floorCode()))
      }

  override suspend fun forceClose(): Result<Unit> =
      try {
        closeLocalState()
        Result.success(Unit)
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Throwable) {
        Result.failure(CellularFloorControlExceptionV1(cause.floorCode()))
      }

  private suspend fun closeLocalState() {
    val oldPoll =
        mutex.withLock {
          // Bumping the revision first lets work tagged with an older revision tell it is stale;
          // addExact throws on overflow instead of wrapping, and the caller reports that as a
          // failure.
          connectionRevision = Math.addExact(connectionRevision, 1L)
          connection = null
          selectedRoute = null
          localLeaseId = null
          observedRemoteLease = null
          // Hand the running poll job out of the lock so it is cancelled after unlocking.
          pollJob.also { pollJob = null }
        }
    oldPoll?.cancel()
    // Lease contexts are cleared after the lock is released, once in-memory state is already
    // reset.
    leaseContexts.clear()
  }

  // Polls once per configured interval; the first poll failure faults the session and ends the loop.
  private fun startPolling(epoch: Long) {
    // Cancelling any earlier loop keeps a single poller per adapter.
    pollJob?.cancel()
    pollJob =
        scope.launch {
          while (isActive) {
            // The delay comes first, so the first poll runs one interval after start.
            delay(runtime.floorPollInterval.toMillis())
            try {
              pollOnce(epoch)
            } catch (cause: CancellationException) {
              throw cause
            } catch (cause: Throwable) {
              faultPollingSession(epoch, cause.floorCode())
              return@launch
            }
          }
        }
  }
}
