/*
 * Lifecycle states a stage token can report, from RECEIVING through outcomes such as FINALIZED,
 * ROLLED_BACK or FAILED.
 */
package com.selsatia.dmr.cps

enum class CpsStageState {
    RECEIVING,
    STAGED,
    VALIDATED,
    INVALID,
    REJECTED,
    APPLYING,
    COMMIT_UNVERIFIED,
    COMMITTED,
    FINALIZED,
    ROLLED_BACK,
    DISCARDED,
    FAILED,
    NOT_FOUND
}
