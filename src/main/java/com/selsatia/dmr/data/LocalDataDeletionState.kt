/*
 * Models local data deletion as idle, running, deleted or failed; running and failed states record
 * the current stage and the stages already completed.
 */
package com.selsatia.dmr.data

sealed interface LocalDataDeletionState {
    data object Idle : LocalDataDeletionState

    data class Running(
        val stage: LocalDataDeletionStage,
        val completedStages: List<LocalDataDeletionStage>,
    ) : LocalDataDeletionState

    data object Deleted : LocalDataDeletionState

    data class Failed(
        val stage: LocalDataDeletionStage,
        val completedStages: List<LocalDataDeletionStage>,
        val cause: Exception,
    ) : LocalDataDeletionState
}
