/*
 * Phases a cellular emergency send can report, including acknowledgement and fault.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularEmergencyPhase { UNAVAILABLE, DISCONNECTED, READY, SENDING, ACKNOWLEDGED, FAULT }
