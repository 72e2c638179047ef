/*
 * Fetches a professional operations snapshot for the canonical organization ID using the session
 * token.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsServerSnapshot

internal suspend fun refreshProfessionalOperationsAction(
    session: AccountSession,
    organizationId: String,
    repository: ProductionAccountRepository,
): OperationsServerSnapshot {
    // A null result from canonicalization is rejected with IllegalArgumentException before the API
    // is called.
    val canonicalOrganizationId = canonicalAccountTalkgroupId(organizationId)
        ?: throw IllegalArgumentException("The organization scope is invalid.")
    return repository.api.professionalOperationsSnapshot(
        sessionToken = session.token,
        organizationId = canonicalOrganizationId,
    )
}
