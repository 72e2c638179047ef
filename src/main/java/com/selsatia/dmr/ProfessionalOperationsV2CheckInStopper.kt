/*
 * Exposes the account view model's check-in stop by plan id as a (String) -> Unit function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal class ProfessionalOperationsV2CheckInStopper(
    private val receiver: AccountViewModel
) : (String) -> Unit {
    override fun invoke(planId: String) {
        receiver.stopProfessionalOperationsV2CheckIn(planId)
    }
}
