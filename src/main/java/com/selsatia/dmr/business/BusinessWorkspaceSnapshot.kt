/*
 * Pairs the canCreateOrganization flag with a list of organizations.
 */
package com.selsatia.dmr.business

data class BusinessWorkspaceSnapshot(
    val canCreateOrganization: Boolean,
    val organizations: List<BusinessOrganization>
)
