/*
 * Enum with one constant, so any status value is ACTIVE.
 */
package com.selsatia.dmr.business

enum class BusinessOrganizationStatus {
    ACTIVE
}
