package com.selsatia.dmr.feature.cellular

/**
 * Read-only snapshot; equality and copy() cover all seven fields.
 */
data class CellularDashboardPresentation(
    val ownerTest: Boolean,
    val liveConnected: Boolean,
    val pttEnabled: Boolean,
    val gateHeading: String,
    val connectActionLabel: String?,
    val disconnectActionVisible: Boolean,
    val routeMessage: String,
)
