/*
 * Lets callers hold the account view model's status setter as a plain (String,
 * OperationsV2UnitStatus) -> Unit value, forwarding property id and status unchanged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus

internal class ProfessionalOperationsV2StatusSetter(
    private val receiver: AccountViewModel
) : (String, OperationsV2UnitStatus) -> Unit {
    override fun invoke(
        propertyId: String,
        status: OperationsV2UnitStatus
    ) {
        receiver.setProfessionalOperationsV2Status(propertyId, status)
    }
}
