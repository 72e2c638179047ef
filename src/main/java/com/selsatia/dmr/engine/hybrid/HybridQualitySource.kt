/*
 * Streams quality snapshots from a named source; closing does nothing unless overridden.
 */
package com.selsatia.dmr.engine.hybrid

import kotlinx.coroutines.flow.Flow

interface HybridQualitySource : AutoCloseable {
    val sourceId: String
    val snapshots: Flow<HybridQualitySnapshot>

    override fun close() = Unit
}
