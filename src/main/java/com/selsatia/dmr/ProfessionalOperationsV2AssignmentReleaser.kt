/*
 * Exposes the account view model's assignment release as a (String) -> Unit function, forwarding
 * the id unchanged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.AccountViewModel

internal class ProfessionalOperationsV2AssignmentReleaser(
    private val receiver: AccountViewModel
) : (String) -> Unit {
    override fun invoke(assignmentId: String) {
        receiver.releaseProfessionalOperationsV2Assignment(assignmentId)
    }
}
