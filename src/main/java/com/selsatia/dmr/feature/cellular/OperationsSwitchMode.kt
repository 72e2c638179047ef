/*
 * Ways path switching is controlled; unavailableOperationsPath starts in MANUAL.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsSwitchMode {
    MANUAL,
    AUTOMATIC,
    LOCKED
}
