/*
 * Overlapping connect calls get AlreadyInFlight instead of waiting, and inFlight mirrors the lock
 * for observers. All session-specific work arrives as callbacks, so the coordinator only orders
 * them and maps each outcome to a result. Every failure, thrown errors included, becomes Rejected
 * with a user-facing message. The one exception is coroutine cancellation, which propagates.
 */
package com.selsatia.dmr.account

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs one cellular Connect at a time: checks that the request is still
 * current, acquires a service generation, revalidates the selection and then
 * dispatches `Arm` followed by selection.
 */
class AccountCellularConnectCoordinator {
    /**
     * This is the real lock; compareAndSet checks and claims it in one atomic step.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set after the claim and cleared before release, so inFlight can briefly read false while
     * running is still true.
     */
    private val mutableInFlight = MutableStateFlow(false)
    val inFlight: StateFlow<Boolean> = mutableInFlight.asStateFlow()

    suspend fun connect(
        request: AccountCellularConnectRequest,
        acquireServiceGeneration: suspend () -> Long?,
        revalidate: suspend (
            AccountCellularSelectionSnapshot,
        ) -> Result<AccountCellularConnectAuthorizationReceipt>,
        requestStillCurrent: (Long?) -> Boolean,
        dispatchArmThenSelect: (
            Long,
            AccountCellularConnectAuthorizationReceipt,
        ) -> Boolean,
    ): AccountCellularConnectResult {
        // This return comes before the try, so a rejected second caller never runs the finally
        // block and cannot clear the first caller's flags.
        if (!running.compareAndSet(false, true)) {
            return AccountCellularConnectResult.AlreadyInFlight
        }
        mutableInFlight.value = true
        try {
            // null means no generation is held yet.
            if (!requestStillCurrent(null)) {
                return AccountCellularConnectResult.Rejected(
                    "Cellular Connect changed before it started. Tap Connect again."
                )
            }
            // A null generation ends the attempt before anything is dispatched.
            val generation = acquireServiceGeneration()
                ?: return AccountCellularConnectResult.Rejected(
                    "Cellular PTT is not ready in this app session. Tap Connect again."
                )
            // Rechecked because acquiring suspends, and the selection or session may have changed
            // meanwhile.
            if (!requestStillCurrent(generation)) {
                return AccountCellularConnectResult.Rejected(
                    "The private group or app session changed. Tap Connect again."
                )
            }
            return revalidate(request.selection)
                .fold(
                    onSuccess = { receipt ->
                        when {
                            // If the request selected one talkgroup but the receipt names another,
                            // the attempt is rejected before dispatch. Currency is checked again
                            // because revalidate suspended.
                            receipt.canonicalTalkgroupId !=
                                request.selection.canonicalTalkgroupId ||
                                !requestStillCurrent(generation) ->
                                AccountCellularConnectResult.Rejected(
                                    "The private group or app session changed. Tap Connect again."
                                )
                            // Dispatch is the only side effect and runs only after every check
                            // passes.
                            !dispatchArmThenSelect(generation, receipt) ->
                                AccountCellularConnectResult.Rejected(
                                    "Cellular PTT could not start in the current app session. " +
                                        "Tap Connect again."
                                )
                            else -> AccountCellularConnectResult.Dispatched
                        }
                    },
                    onFailure = { error ->
                        AccountCellularConnectResult.Rejected(safeAccountError(error))
                    },
                )
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not reported as Rejected; the finally block still runs.
            throw error
        } catch (error: Throwable) {
            return AccountCellularConnectResult.Rejected(safeAccountError(error))
        } finally {
            // This runs on every path after the claim, so a later connect can start.
            mutableInFlight.value = false
            running.set(false)
        }
    }
}
