/*
 * Names the two modes reported by CellularExecutionContextV1 variants.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularExecutionModeV1 {
    PRODUCTION,
    OWNER_TEST
}
