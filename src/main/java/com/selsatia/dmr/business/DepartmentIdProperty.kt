/*
 * Keeps a file-private reference to the department id property.
 */
package com.selsatia.dmr.business

private val DepartmentIdProperty = BusinessDepartment::id
