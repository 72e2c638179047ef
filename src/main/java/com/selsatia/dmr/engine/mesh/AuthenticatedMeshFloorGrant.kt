/*
 * Pairs a floor-grant envelope with the id of its verification evidence.
 */
package com.selsatia.dmr.engine.mesh

internal class AuthenticatedMeshFloorGrant internal constructor(val grant: MeshFloorGrantEnvelope, val verificationEvidenceId: String)
