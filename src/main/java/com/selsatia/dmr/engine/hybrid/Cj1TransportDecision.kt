/*
 * Sealed, so a when over these three outcomes needs no else branch.
 */
package com.selsatia.dmr.engine.hybrid

sealed interface Cj1TransportDecision {

    data class Switch(
        val transition: Cj1TransportTransition,
    ) : Cj1TransportDecision

    data class Unchanged(
        val code: String? = null,
    ) : Cj1TransportDecision

    /**
     * Unlike Unchanged, a deferral must always carry a code.
     */
    data class Deferred(
        val target: Cj1WideAreaTransport,
        val code: String,
    ) : Cj1TransportDecision
}
