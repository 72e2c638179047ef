/*
 * Adapts refreshBatteryOptimizationStatus to a suspend function that takes a CoroutineScope, the
 * same type as a launch block.
 */
package com.selsatia.dmr

import kotlinx.coroutines.CoroutineScope

internal class RefreshBatteryOptimizationStatusLambda(
    private val viewModel: AppViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope
    ) {
        viewModel.refreshBatteryOptimizationStatus()
    }
}
