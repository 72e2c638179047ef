/*
 * Models a deletion outcome as Deleted, Busy, or Failed carrying the stage, completed stages and
 * causing exception.
 */
package com.selsatia.dmr.data

sealed interface LocalDataDeletionResult {
    data object Deleted : LocalDataDeletionResult
    data object Busy : LocalDataDeletionResult
    data class Failed(
        val stage: LocalDataDeletionStage,
        val completedStages: List<LocalDataDeletionStage>,
        val cause: Exception,
    ) : LocalDataDeletionResult
}
