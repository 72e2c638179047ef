/*
 * Provides the current platform snapshot on demand, plus a flow of later snapshots.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.Flow

public interface AndroidMeshPlatformProbe {
    public fun snapshot(): AndroidMeshPlatformSnapshot
    public val changes: Flow<AndroidMeshPlatformSnapshot>
}
