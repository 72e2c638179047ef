/*
 * Enumerates four shutdown stages; their ordinal values follow the declaration order below.
 */
package com.selsatia.dmr.data

enum class SealedLocalDataRuntimeShutdownStage {
    FORCE_UNKEY,
    STOP_ADDONS,
    DRAIN_MUTATIONS,
    STOP_RADIO,
}
