/*
 * Outcomes of a replay-window check: fresh, repeated, too old, or invalid.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularReplayWindowDecision { FRESH, DUPLICATE, TOO_OLD, INVALID }
