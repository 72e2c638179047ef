/*
 * Pairs an inbound call with the identifier of its verification evidence.
 */
package com.selsatia.dmr.engine.mesh

class AuthenticatedMeshInboundCall(
    val call: MeshInboundCall,
    val verificationEvidenceId: String
)
