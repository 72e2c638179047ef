package com.selsatia.dmr.di

import com.selsatia.dmr.engine.mesh.LiveMeshEvidenceRegistry
import com.selsatia.dmr.engine.mesh.ProductionAndroidMeshLinkAdapter

/**
 * The production mesh link adapter paired with the evidence registry it reports into.
 */
data class ProductionMeshRuntime(
    val adapter: ProductionAndroidMeshLinkAdapter,
    val evidenceRegistry: LiveMeshEvidenceRegistry,
)
