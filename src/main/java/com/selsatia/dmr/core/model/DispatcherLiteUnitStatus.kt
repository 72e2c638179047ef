/*
 * Lists five unit states; their declaration order fixes ordinals and compareTo results.
 */
package com.selsatia.dmr.core.model

enum class DispatcherLiteUnitStatus {
    AVAILABLE,
    ASSIGNED,
    BUSY,
    OFFLINE,
    EMERGENCY,
}
