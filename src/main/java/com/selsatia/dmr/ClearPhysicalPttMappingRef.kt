/*
 * Wraps clearPhysicalPttMapping on AppViewModel as a no-argument callback object.
 */
package com.selsatia.dmr

internal class ClearPhysicalPttMappingRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearPhysicalPttMapping()
    }
}
