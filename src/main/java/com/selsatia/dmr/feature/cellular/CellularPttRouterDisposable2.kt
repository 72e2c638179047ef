/*
 * Cancels the given AccessibleCellularPttHoldRouter when the owning DisposableEffect is disposed.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.runtime.DisposableEffectResult

private class CellularPttRouterDisposable2(
    private val router: AccessibleCellularPttHoldRouter,
) : DisposableEffectResult {
    override fun dispose() {
        router.cancel()
    }
}
