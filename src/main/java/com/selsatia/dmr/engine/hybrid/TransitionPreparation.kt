/*
 * Either a result to return at once, or a transition to start.
 */
package com.selsatia.dmr.engine.hybrid

internal sealed interface TransitionPreparation {
    data class Immediate(val result: Result<Unit>) : TransitionPreparation
    data class Start(val transition: Transition) : TransitionPreparation
}
