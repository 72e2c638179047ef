/*
 * Status snapshot for a stage token; code defaults to the state's defaultCode and message to
 * empty.
 */
package com.selsatia.dmr.cps

data class CpsStageStatus(
    val token: String,
    val state: CpsStageState,
    val sizeBytes: Long = 0,
    val updatedAtEpochMs: Long = 0,
    val code: String = state.defaultCode,
    val message: String = ""
)
