/*
 * Derives display data from parsed business models: it flattens loaded organization trees into a
 * lookup keyed by cellular talkgroup ID, builds a role label for a property, and normalizes and
 * checks invitation tokens.
 */
package com.selsatia.dmr.business

fun BusinessClientState.talkgroupContexts(): Map<String, BusinessTalkgroupContext> {
    // An unloaded state yields an empty map even if organizations already hold data.
    if (!loaded) return emptyMap()
    return buildMap {
        organizations.forEach { organization ->
            organization.properties.forEach { property ->
                property.departments.forEach { department: BusinessDepartment ->
                    put(
                        department.cellularTalkgroupId,
                        BusinessTalkgroupContext(
                            talkgroupId = department.cellularTalkgroupId,
                            organizationId = organization.id,
                            organizationName = organization.name,
                            organizationIndustry = organization.industry,
                            displayLabels = organization.displayLabels,
                            propertyId = property.id,
                            propertyName = property.name,
                            departmentId = department.id,
                            departmentName = department.name,
                            memberCount = department.memberCount,
                            onlineCount = department.onlineCount,
                        )
                    )
                }
            }
        }
    }
}

fun BusinessProperty.roleLabel(
    siteLabel: String = BusinessDisplayLabels.GENERIC.site,
): String = when (role) {
    BusinessPropertyRole.OWNER -> "Owner"
    // Only the manager label uses the site label; for example, a site label "Hotel" gives "Hotel
    // manager".
    BusinessPropertyRole.MANAGER -> "$siteLabel manager"
    BusinessPropertyRole.DISPATCHER -> "Dispatcher"
    BusinessPropertyRole.EMPLOYEE -> "Employee"
}

fun canonicalBusinessInvitationToken(value: String): String {
    // The token is trimmed before matching, so one with surrounding whitespace is accepted, and
    // the trimmed value is what gets returned.
    val token = value.trim()
    require(BUSINESS_INVITATION_TOKEN_PATTERN.matches(token)) {
        "Business invitation token is invalid."
    }
    return token
}

/**
 * Exactly 43 characters, each a letter, digit, underscore or hyphen; matches requires the whole
 * string to fit the pattern.
 */
private val BUSINESS_INVITATION_TOKEN_PATTERN = Regex("[A-Za-z0-9_-]{43}")
