/*
 * Disconnects the given transition's target and returns the Result of that disconnect.
 */
package com.selsatia.dmr.engine.hybrid

internal class StaleTransitionTeardown(
    private val transition: Transition,
) {
    suspend fun teardown(): Result<Unit> = transition.target.disconnect()
}
