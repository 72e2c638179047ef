/*
 * Pairs an inbound emergency with the id of its verification evidence.
 */
package com.selsatia.dmr.engine.mesh

internal class AuthenticatedMeshEmergency internal constructor(val emergency: MeshInboundEmergency, val verificationEvidenceId: String)
