package com.selsatia.dmr.feature.cellular

import androidx.compose.runtime.DisposableEffectResult

/** Same as [CancelPttRouterOnDispose], used by a second disposable effect. */
private class CancelPttRouterOnDisposeSecond(
    private val router: AccessibleCellularPttHoldRouter,
) : DisposableEffectResult {
    /**
     * Runs once, when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        router.cancel()
    }
}
