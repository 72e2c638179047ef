/*
 * Groups a PTT attempt with its floor grant, operation permit and mutable input-source set.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.PttInputSource

internal data class ActiveTransmission(
    val attempt: PttAttempt,
    val grant: MeshFloorGrantEnvelope,
    val permit: EnginePttOperationPermit,
    val sources: MutableSet<PttInputSource>,
)
