/*
 * Wraps cycleCj1PhysicalControlProfile on AppViewModel as a no-argument callback object.
 */
package com.selsatia.dmr

internal class CycleCj1PhysicalControlProfileRef(
    private val viewModel: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cycleCj1PhysicalControlProfile()
    }
}
