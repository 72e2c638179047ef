package com.selsatia.dmr

/**
 * Forwards the lock flag, true or false, unchanged to the view model.
 */
internal class UpdateRadioLockEnabledRef(
    private val viewModel: AppViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.updateRadioLockEnabled(p1)
    }
}
