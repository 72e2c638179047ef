/*
 * Adds helpers over CpsStageState for status replies: which states count as a verified end state,
 * the default status code for each state, and a cleanup for message text.
 */
@file:JvmName("CpsBridgeContractKt")

package com.selsatia.dmr.cps

/**
 * COMMIT_UNVERIFIED, DISCARDED and FAILED are not in this set; the set is rebuilt on each read.
 */
internal val CpsStageState.isVerifiedTerminal
    get() = this in setOf(CpsStageState.COMMITTED, CpsStageState.FINALIZED, CpsStageState.ROLLED_BACK)

/**
 * The when has no else branch, so adding a CpsStageState value fails compilation until a code is
 * added here.
 */
internal val CpsStageState.defaultCode
    get() = when (this) {
        CpsStageState.RECEIVING -> "IMPORT_RECEIVING"
        CpsStageState.STAGED -> "IMPORT_STAGED"
        CpsStageState.VALIDATED -> "IMPORT_VALID"
        CpsStageState.INVALID -> "IMPORT_INVALID"
        CpsStageState.REJECTED -> "IMPORT_REJECTED"
        CpsStageState.APPLYING -> "IMPORT_APPLYING"
        CpsStageState.COMMIT_UNVERIFIED -> "IMPORT_COMMIT_UNVERIFIED"
        CpsStageState.COMMITTED -> "IMPORT_COMMITTED"
        CpsStageState.FINALIZED -> "IMPORT_FINALIZED"
        CpsStageState.ROLLED_BACK -> "IMPORT_ROLLED_BACK"
        CpsStageState.DISCARDED -> "IMPORT_DISCARDED"
        CpsStageState.FAILED -> "IMPORT_FAILED"
        CpsStageState.NOT_FOUND -> "IMPORT_NOT_FOUND"
    }

internal fun safeStatusMessage(message: String) =
    message.replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").replace(Regex("\\s+"), " ").trim().take(240)
