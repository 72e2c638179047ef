package com.selsatia.dmr.engine.mesh

/** Immutable adapter-owned feature evidence. */
data class MeshAdapterImplementationCapabilities(
    val supportedFeatures: Set<MeshFeature> = emptySet(),
    val liveEmergencyFrames: Boolean = false
)
