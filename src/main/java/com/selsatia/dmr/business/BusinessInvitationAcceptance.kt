/*
 * Value holder pairing organization and property ID strings with a BusinessOrganization list,
 * compared field by field.
 */
package com.selsatia.dmr.business

data class BusinessInvitationAcceptance(
    val organizationId: String,
    val propertyId: String,
    val organizations: List<BusinessOrganization>
)
