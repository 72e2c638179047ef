/*
 * Disconnects a transition's target engine and returns that disconnect's result.
 */
package com.selsatia.dmr.engine.hybrid

internal suspend fun teardownTransition(transition: Transition): Result<Unit> {
    return transition.target.disconnect()
}
