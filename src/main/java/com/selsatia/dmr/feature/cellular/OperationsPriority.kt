/*
 * Priority levels declared from ROUTINE to EMERGENCY, so their ordinals rise in that order.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsPriority {
    ROUTINE,
    IMPORTANT,
    URGENT,
    EMERGENCY
}
