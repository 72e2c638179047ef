/*
 * Wraps deleteAllLocalData on AppViewModel as a no-argument callback object.
 */
package com.selsatia.dmr

internal class DeleteAllLocalDataRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteAllLocalData()
    }
}
