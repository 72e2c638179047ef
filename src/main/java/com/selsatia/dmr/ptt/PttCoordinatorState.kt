/*
 * Immutable snapshot of PTT phase, held sources and optional user message.
 */
package com.selsatia.dmr.ptt

data class PttCoordinatorState(
    val phase: PttPhase = PttPhase.ARMED,
    val activeSources: Set<PttSource> = emptySet(),
    val message: String? = null,
)
