/*
 * Immutable snapshot of business client data in which the selected organization and property are
 * resolved from ids on each access.
 */
package com.selsatia.dmr.business

data class BusinessClientState(
    val loaded: Boolean = false,
    val canCreateOrganization: Boolean = false,
    val organizations: List<BusinessOrganization> = emptyList(),
    val selectedOrganizationId: String? = null,
    val selectedPropertyId: String? = null,
    val notice: String? = null,
    val error: String? = null,
) {
    val selectedOrganization: BusinessOrganization?
        get() = organizations.firstOrNull { it.id == selectedOrganizationId }

    /**
     * Null when either id is unset or unmatched, or when the property id is not among the selected
     * organization's properties.
     */
    val selectedProperty: BusinessProperty?
        get() = selectedOrganization?.properties?.firstOrNull { it.id == selectedPropertyId }
}
