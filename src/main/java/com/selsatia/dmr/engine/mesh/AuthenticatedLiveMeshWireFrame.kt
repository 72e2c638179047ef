/*
 * Wraps a live mesh wire frame; only this module can construct one.
 */
package com.selsatia.dmr.engine.mesh

class AuthenticatedLiveMeshWireFrame internal constructor(val frame: LiveMeshWireFrame)
