/*
 * Four-constant enum for the role held on a property record.
 */
package com.selsatia.dmr.business

enum class BusinessPropertyRole {
    OWNER,
    MANAGER,
    DISPATCHER,
    EMPLOYEE
}
