/*
 * Exposes the account view model's timeline load by incident id as a (String) -> Unit function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal class ProfessionalOperationsV2TimelineLoader(
    private val receiver: AccountViewModel
) : (String) -> Unit {
    override fun invoke(incidentId: String) {
        receiver.loadProfessionalOperationsV2Timeline(incidentId)
    }
}
