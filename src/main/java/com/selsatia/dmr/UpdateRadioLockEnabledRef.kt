/*
 * Wraps updateRadioLockEnabled as a one-argument callback that forwards the Boolean flag.
 */
package com.selsatia.dmr

internal class UpdateRadioLockEnabledRef(
    private val viewModel: AppViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.updateRadioLockEnabled(enabled)
    }
}
