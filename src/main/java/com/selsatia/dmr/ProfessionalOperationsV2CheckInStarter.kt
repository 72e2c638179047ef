/*
 * Exposes the account view model's check-in start by property id as a (String) -> Unit function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal class ProfessionalOperationsV2CheckInStarter(
    private val receiver: AccountViewModel
) : (String) -> Unit {
    override fun invoke(propertyId: String) {
        receiver.startProfessionalOperationsV2CheckIn(propertyId)
    }
}
