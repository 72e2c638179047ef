/*
 * Reasons a cellular floor request may be denied, carried by CellularFloorDecision.Denied.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularFloorDenyReason { BUSY, NOT_AUTHORIZED, RELAY_UNAVAILABLE, SAFETY_BLOCKED }
