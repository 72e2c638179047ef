/*
 * Fixed list of business industries, with OTHER for anything not listed.
 */
package com.selsatia.dmr.business

enum class BusinessIndustry {
    SECURITY,
    HOSPITALITY,
    CONSTRUCTION,
    WAREHOUSING,
    EVENTS,
    EDUCATION,
    TRANSPORTATION,
    RETAIL,
    OTHER,
}
