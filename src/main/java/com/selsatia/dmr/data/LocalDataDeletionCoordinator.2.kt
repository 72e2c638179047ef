package com.selsatia.dmr.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Runs every stage in order even when an earlier stage fails. A stage failure
 * is collected and returned instead of thrown. Cancellation is rethrown only
 * when the calling coroutine itself is no longer active.
 */
internal suspend fun shutDownRuntimesAfterUncertainDeletionSeal(
    forceUnkey: suspend () -> Unit,
    stopAddOns: suspend () -> Unit,
    drainMutations: suspend () -> Unit,
    stopRadio: suspend () -> Unit,
): List<SealedLocalDataRuntimeShutdownFailure> {
    val failures = mutableListOf<SealedLocalDataRuntimeShutdownFailure>()
    // List order is run order, so stages always run as force unkey, add-ons, drain, radio, and
    // failures come back in that order.
    val stages = listOf(
        SealedLocalDataRuntimeShutdownStage.FORCE_UNKEY to forceUnkey,
        SealedLocalDataRuntimeShutdownStage.STOP_ADDONS to stopAddOns,
        SealedLocalDataRuntimeShutdownStage.DRAIN_MUTATIONS to drainMutations,
        SealedLocalDataRuntimeShutdownStage.STOP_RADIO to stopRadio,
    )
    for ((stage, action) in stages) {
        try {
            action()
        } catch (cancel: CancellationException) {
            // An action cancelled while the caller is still active counts as that stage's failure,
            // and the loop goes on to the next stage.
            if (!currentCoroutineContext().isActive) throw cancel
            failures += SealedLocalDataRuntimeShutdownFailure(stage, cancel)
        } catch (e: Exception) {
            failures += SealedLocalDataRuntimeShutdownFailure(stage, e)
        }
    }
    // An empty list means every stage returned normally.
    return failures
}

/**
 * Invokes every shutdown action and collects every failure.
 * Cancellation is rethrown only when the calling coroutine itself is
 * no longer active; otherwise it is recorded as a failure of that action.
 */
internal suspend fun attemptEveryLocalDataShutdownAction(
    actions: List<LocalDataShutdownAction>,
): List<LocalDataShutdownActionFailure> {
    val failures = mutableListOf<LocalDataShutdownActionFailure>()
    actions.forEach { action ->
        try {
            action.run()
        } catch (cancel: CancellationException) {
            if (!currentCoroutineContext().isActive) throw cancel
            failures += LocalDataShutdownActionFailure(action.id, cancel)
        } catch (e: Exception) {
            failures += LocalDataShutdownActionFailure(action.id, e)
        }
    }
    return failures
}

/**
 * Does nothing when empty. For ids "a" and "b" the message is
 * "LOCAL_DATA_RUNTIME_SHUTDOWN_INCOMPLETE:a,b", and each cause is attached as suppressed.
 */
internal fun List<LocalDataShutdownActionFailure>.throwIfLocalDataShutdownIncomplete() {
    if (isEmpty()) return
    throw IllegalStateException(
        "LOCAL_DATA_RUNTIME_SHUTDOWN_INCOMPLETE:" +
            joinToString(",") { it.id },
    ).also { summary -> forEach { summary.addSuppressed(it.cause) } }
}
