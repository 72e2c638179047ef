/*
 * Pairs a route advertisement with the identifier of its verification evidence.
 */
package com.selsatia.dmr.engine.mesh

class AuthenticatedMeshRoute(
    val advertisement: MeshRouteAdvertisement,
    val verificationEvidenceId: String
)
