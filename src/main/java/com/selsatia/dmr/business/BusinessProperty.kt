/*
 * Immutable value for one property: its timezone string, role, permission set and departments.
 */
package com.selsatia.dmr.business

data class BusinessProperty(
    val id: String,
    val name: String,
    val timezone: String,
    val role: BusinessPropertyRole,
    val permissions: Set<BusinessPermission>,
    val departments: List<BusinessDepartment>
)
