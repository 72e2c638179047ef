/*
 * Immediate carries a ready PTT grant result plus optional floor cleanup, while Start carries a
 * PttAttempt to run.
 */
package com.selsatia.dmr.engine.mesh

internal sealed interface PttPreparation {
    data class Immediate(
        val result: Result<com.selsatia.dmr.engine.api.PttGrant>,
        val cleanup: FloorCleanup? = null,
    ) : PttPreparation

    data class Start(val attempt: PttAttempt) : PttPreparation
}
