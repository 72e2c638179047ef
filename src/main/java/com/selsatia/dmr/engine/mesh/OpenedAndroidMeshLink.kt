/*
 * Pairs an opened mesh link session with the attestation that describes it.
 */
package com.selsatia.dmr.engine.mesh

data class OpenedAndroidMeshLink(
    val session: AndroidMeshLinkSession,
    val attestation: MeshSessionAttestation
)
