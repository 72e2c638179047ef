package com.selsatia.dmr.engine.mesh

/**
 * Internal constructor: only code in this module creates instances.
 */
internal class AuthenticatedLiveMeshWireFrame internal constructor(val frame: LiveMeshWireFrame)
