/*
 * Cancels the wrapped router when the disposable effect that returned it is disposed.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.runtime.DisposableEffectResult

private class PttHoldRouterDisposable(
    private val router: AccessiblePttHoldRouter,
) : DisposableEffectResult {
    override fun dispose() {
        router.cancel()
    }
}
