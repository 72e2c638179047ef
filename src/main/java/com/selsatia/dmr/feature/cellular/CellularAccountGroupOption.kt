/*
 * Describes one selectable account group with optional business details. Having a department name
 * makes an option a business group, and that name then replaces name for display.
 */
package com.selsatia.dmr.feature.cellular

data class CellularAccountGroupOption(
    val id: String,
    val name: String,
    val role: String,
    val memberCount: Int,
    val businessOrganizationName: String? = null,
    val businessPropertyName: String? = null,
    val businessDepartmentName: String? = null,
    val businessSiteLabel: String? = null,
    val businessTeamLabel: String? = null,
    val businessChannelLabel: String? = null,
    val businessOnlineCount: Int? = null,
) {
    val business: Boolean
        get() = businessDepartmentName != null
    val displayName: String
        get() = businessDepartmentName ?: name
    /**
     * Joins property then organization, so property A and organization B give "A • B". Yields null
     * when both are null or the joined text is blank.
     */
    val businessContextLabel: String?
        get() = listOfNotNull(businessPropertyName, businessOrganizationName)
            .joinToString(" • ")
            .takeIf { it.isNotBlank() }
}
