package com.selsatia.dmr.engine.mesh

/** A verified gateway advertisement together with the id of its verification evidence. */
internal class AuthenticatedMeshGateway internal constructor(
    val advertisement: MeshGatewayAdvertisement,
    val verificationEvidenceId: String,
)
