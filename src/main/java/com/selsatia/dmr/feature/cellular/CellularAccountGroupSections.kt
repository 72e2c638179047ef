/*
 * Pairs two lists of group options, one for business groups and one for personal groups.
 */
package com.selsatia.dmr.feature.cellular

data class CellularAccountGroupSections(
    val business: List<CellularAccountGroupOption>,
    val personal: List<CellularAccountGroupOption>,
)
