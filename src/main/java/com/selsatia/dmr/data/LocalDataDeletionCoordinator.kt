/*
 * Runs a full local data wipe as a guarded sequence. First come four runtime shutdown steps, all
 * attempted under NonCancellable with their failures gathered. Then a cancellation check, then
 * five destructive steps that stop at the first failure. Progress is published through a StateFlow
 * as Running with a snapshot of finished stages, ending in Deleted or Failed, and a Mutex taken
 * with tryLock keeps a second wipe from running at the same time. Two standalone helpers apply the
 * same attempt-everything pattern to other shutdown lists, and an extension turns a collected
 * failure list into one exception.
 */
package com.selsatia.dmr.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class LocalDataDeletionCoordinator(
    private val forceUnkey: suspend () -> Unit,
    private val stopAddOns: suspend () -> Unit,
    private val stopRadio: suspend () -> Unit,
    private val drainMutations: suspend () -> Unit,
    private val deleteSecurityData: suspend () -> Unit,
    private val clearPreferences: suspend () -> Unit,
    private val clearDatabase: suspend () -> Unit,
    private val verifyDeletion: suspend () -> Unit,
    private val resetRuntime: suspend () -> Unit
) {
    /**
     * Taken only with tryLock and never awaited, so an overlapping deleteAll returns Busy at once
     * instead of queueing behind the running one.
     */
    private val operationMutex = Mutex()
    /**
     * Starts at Idle, and nothing here sets it back, so after a run it keeps the last Deleted or
     * Failed value.
     */
    private val mutableState =
        MutableStateFlow<LocalDataDeletionState>(LocalDataDeletionState.Idle)

    val state: StateFlow<LocalDataDeletionState> = mutableState.asStateFlow()

    suspend fun deleteAll(): LocalDataDeletionResult {
        // Returning before the try block keeps the finally from unlocking a mutex that this call
        // never acquired.
        if (!operationMutex.tryLock()) return LocalDataDeletionResult.Busy
        try {
            // Holds the stages that finished, in order. Every publish copies it with toList, so
            // emitted states never share the list that keeps growing.
            val completed = mutableListOf<LocalDataDeletionStage>()

            // Every runtime safety step is attempted once, shielded from
            // cancellation; failures are collected instead of stopping the loop.
            val runtimeSafetyFailures = withContext(NonCancellable) {
                // mapNotNull keeps only the pairs from failed steps. CancellationException is
                // itself an Exception, so a step that throws it is also recorded here as a
                // failure.
                runtimeSafetySteps().mapNotNull { (stage, step) ->
                    mutableState.value =
                        LocalDataDeletionState.Running(stage, completed.toList())
                    try {
                        step()
                        completed += stage
                        null
                    } catch (error: Exception) {
                        stage to error
                    }
                }
            }

            // For example, if STOP_ADDONS and STOP_RADIO fail, the message ends in
            // STOP_ADDONS,STOP_RADIO and the STOP_ADDONS error becomes the cause. The STOP_RADIO
            // error is added as suppressed, and the result names STOP_ADDONS with FORCE_UNKEY and
            // DRAIN_MUTATIONS completed.
            if (runtimeSafetyFailures.isNotEmpty()) {
                val first = runtimeSafetyFailures.first()
                val cause = IllegalStateException(
                    "LOCAL_DATA_RUNTIME_SAFETY_INCOMPLETE:" +
                        runtimeSafetyFailures.joinToString(",") { it.first.name },
                    first.second
                )
                runtimeSafetyFailures.drop(1).forEach { cause.addSuppressed(it.second) }
                return LocalDataDeletionResult.Failed(first.first, completed.toList(), cause)
                    .also { result ->
                        mutableState.value = LocalDataDeletionState.Failed(
                            result.stage,
                            result.completedStages,
                            result.cause
                        )
                    }
            }

            // Stop here if cancelled, before any irreversible step runs.
            try {
                coroutineContext.ensureActive()
            } catch (cancelled: CancellationException) {
                // The failed state names DELETE_SECURITY_DATA, the step that would have run next,
                // while the cancellation still propagates to the caller.
                mutableState.value = LocalDataDeletionState.Failed(
                    LocalDataDeletionStage.DELETE_SECURITY_DATA,
                    completed.toList(),
                    cancelled
                )
                throw cancelled
            }

            // Pairs one destructive stage with its action; the order of the list below is the
            // order of execution.
            data class Step(
                val stage: LocalDataDeletionStage,
                val action: suspend () -> Unit
            )

            val irreversible = listOf(
                Step(LocalDataDeletionStage.DELETE_SECURITY_DATA, deleteSecurityData),
                Step(LocalDataDeletionStage.CLEAR_PREFERENCES, clearPreferences),
                Step(LocalDataDeletionStage.CLEAR_DATABASE, clearDatabase),
                Step(LocalDataDeletionStage.VERIFY_DELETION, verifyDeletion),
                Step(LocalDataDeletionStage.RESET_RUNTIME, resetRuntime)
            )

            irreversible.forEach { step ->
                mutableState.value =
                    LocalDataDeletionState.Running(step.stage, completed.toList())
                try {
                    // Any failure here ends the run at once, so later stages are skipped and stay
                    // out of the completed list.
                    step.action()
                    completed += step.stage
                } catch (cancelled: CancellationException) {
                    val result = LocalDataDeletionResult.Failed(
                        step.stage,
                        completed.toList(),
                        cancelled
                    )
                    mutableState.value = LocalDataDeletionState.Failed(
                        result.stage,
                        result.completedStages,
                        result.cause
                    )
                    // Rethrow if the calling coroutine itself was cancelled;
                    // otherwise report the failure as a result.
                    if (!coroutineContext.isActive) throw cancelled
                    return result
                } catch (error: Exception) {
                    return LocalDataDeletionResult.Failed(
                        step.stage,
                        completed.toList(),
                        error
                    ).also { result ->
                        mutableState.value = LocalDataDeletionState.Failed(
                            result.stage,
                            result.completedStages,
                            result.cause
                        )
                    }
                }
            }

            // Reached only after all nine stages, four safety and five destructive, have
            // completed.
            mutableState.value = LocalDataDeletionState.Deleted
            return LocalDataDeletionResult.Deleted
        } finally {
            operationMutex.unlock()
        }
    }

    /**
     * Fixed order: unkey first, then stop add-ons, then drain pending mutations, then stop the
     * radio.
     */
    private fun runtimeSafetySteps():
        List<Pair<LocalDataDeletionStage, suspend () -> Unit>> {
        return listOf(
            LocalDataDeletionStage.FORCE_UNKEY to forceUnkey,
            LocalDataDeletionStage.STOP_ADDONS to stopAddOns,
            LocalDataDeletionStage.DRAIN_MUTATIONS to drainMutations,
            LocalDataDeletionStage.STOP_RADIO to stopRadio
        )
    }
}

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
    // The same four stages in the same order as runtimeSafetySteps. Unlike the coordinator, this
    // runs in the caller's context rather than under NonCancellable.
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
            if (!currentCoroutineContext().isActive) throw cancel
            failures += SealedLocalDataRuntimeShutdownFailure(stage, cancel)
        } catch (e: Exception) {
            failures += SealedLocalDataRuntimeShutdownFailure(stage, e)
        }
    }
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
    // Each failure keeps the action's id, which the extension below joins into its summary
    // message.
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
 * Does nothing for an empty list. For failures with ids a and b, it throws with a message ending
 * in a,b, with no primary cause and both underlying errors attached as suppressed exceptions.
 */
internal fun List<LocalDataShutdownActionFailure>.throwIfLocalDataShutdownIncomplete() {
    if (isEmpty()) return
    throw IllegalStateException(
        "LOCAL_DATA_RUNTIME_SHUTDOWN_INCOMPLETE:" +
            joinToString(",") { it.id },
    ).also { summary -> forEach { summary.addSuppressed(it.cause) } }
}
