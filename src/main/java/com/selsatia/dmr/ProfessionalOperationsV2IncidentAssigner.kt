/*
 * Exposes incident assignment as a (String, String) -> Unit function, passing the incident id and
 * then the user id to the account view model.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal class ProfessionalOperationsV2IncidentAssigner(
    private val receiver: AccountViewModel
) : (String, String) -> Unit {
    override fun invoke(
        incidentId: String,
        userId: String
    ) {
        receiver.assignProfessionalOperationsV2Incident(incidentId, userId)
    }
}
