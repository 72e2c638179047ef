/*
 * Holds four boolean flags, one for each dashboard section that may be shown.
 */
package com.selsatia.dmr.feature.cellular

data class CellularDashboardContentVisibility(
    val legacyOwnerTestCard: Boolean,
    val integratedModules: Boolean,
    val legacyTalkgroupDirectory: Boolean,
    val radioIdMetric: Boolean,
)
