/*
 * Exposes the account view model's manual check-in by plan id as a (String) -> Unit function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal class ManualProfessionalOperationsV2CheckInStarter(
    private val receiver: AccountViewModel
) : (String) -> Unit {
    override fun invoke(planId: String) {
        receiver.manualProfessionalOperationsV2CheckIn(planId)
    }
}
