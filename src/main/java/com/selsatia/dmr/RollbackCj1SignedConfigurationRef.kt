/*
 * Wraps rollbackCj1SignedConfiguration on AppViewModel as a no-argument callback object.
 */
package com.selsatia.dmr

internal class RollbackCj1SignedConfigurationRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.rollbackCj1SignedConfiguration()
    }
}
