/*
 * Callable wrapper that runs drainLocalDataMutations in the held view model's scope.
 */
package com.selsatia.dmr

internal class DrainLocalDataMutationsRef(
    private val receiver: AppViewModel,
) {
    suspend operator fun invoke() {
        with(receiver) {
            drainLocalDataMutations()
        }
    }
}
