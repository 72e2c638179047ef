/*
 * Lists the actions a programmable button press can trigger, including NONE.
 */
package com.selsatia.dmr.core.model

enum class ProgrammableRadioAction {
    NONE,
    MONITOR,
    SCAN,
    NUISANCE_DELETE,
    LAST_HEARD,
    ENHANCED_PRIVACY,
    ZONE_CHANGE,
    EMERGENCY,
    OPERATIONS,
}
