/*
 * Lists the next actions a CellularPttGuidance can point the user toward, NONE included.
 */
package com.selsatia.dmr.feature.cellular

enum class CellularPttNextAction {
    NONE,
    SIGN_IN,
    SELECT_GROUP,
    ALLOW_MICROPHONE,
    CONNECT,
    WAIT,
    CONTACT_MANAGER,
}
