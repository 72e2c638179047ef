/*
 * Lists the four availability states a unit status record can carry.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsV2UnitStatus {
    AVAILABLE,
    BUSY,
    OFF_SHIFT,
    UNKNOWN,
}
