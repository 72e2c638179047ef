/*
 * Immutable value holding one organization's identity, industry, display labels, status, role,
 * permission set and its list of properties.
 */
package com.selsatia.dmr.business

data class BusinessOrganization(
    val id: String,
    val name: String,
    val industry: BusinessIndustry,
    val displayLabels: BusinessDisplayLabels,
    val status: BusinessOrganizationStatus,
    val role: BusinessOrganizationRole,
    val permissions: Set<BusinessPermission>,
    val properties: List<BusinessProperty>
)
