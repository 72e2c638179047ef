/*
 * Two-constant enum giving the role held on an organization record.
 */
package com.selsatia.dmr.business

enum class BusinessOrganizationRole {
    OWNER,
    MEMBER
}
