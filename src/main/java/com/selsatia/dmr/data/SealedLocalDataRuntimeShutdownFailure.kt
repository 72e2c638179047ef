/*
 * Records which shutdown stage failed together with the exception it raised.
 */
package com.selsatia.dmr.data

data class SealedLocalDataRuntimeShutdownFailure(
    val stage: SealedLocalDataRuntimeShutdownStage,
    val cause: Exception,
)
