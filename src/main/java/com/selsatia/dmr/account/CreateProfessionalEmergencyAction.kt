package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsEmergencyRequest
import com.selsatia.dmr.feature.cellular.OperationsIncident

/**
 * Creates a professional emergency for the request's organization.
 *
 * The request must already be scoped to the canonical form of [organizationId];
 * otherwise the caller has to refresh Professional Operations first.
 */
internal suspend fun createProfessionalEmergencyAction(
    session: AccountSession,
    request: OperationsEmergencyRequest,
    organizationId: String,
    repository: ProductionAccountRepository,
): OperationsIncident {
    val canonicalOrganizationId = canonicalAccountTalkgroupId(organizationId)
    // A request scoped to another or non-canonical organization id is rejected instead of sent.
    if (request.organizationId != canonicalOrganizationId) {
        throw IllegalArgumentException("The organization scope changed. Refresh Professional Operations.")
    }
    // After the check above, request.organizationId equals the canonical id.
    return repository.api.createProfessionalEmergency(
        sessionToken = session.token,
        organizationId = request.organizationId,
        request = request,
    )
}
