/*
 * The three outcomes the relay recovery policy can return.
 */
package com.selsatia.dmr.cellular

enum class CellularRelayRecoveryActionV1 { HEALTHY, WAIT_FOR_CONFIRMATION, RECOVER_BETWEEN_CALLS }
