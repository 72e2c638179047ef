package com.selsatia.dmr.feature.cellular

import androidx.compose.runtime.DisposableEffectResult

/** Cancels the hold router when the composable leaves composition. */
internal class CancelPttRouterOnDispose(
    private val router: AccessibleCellularPttHoldRouter,
) : DisposableEffectResult {
    /**
     * Runs once, when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        router.cancel()
    }
}
