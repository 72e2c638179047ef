/*
 * Carries either a selected session, identity and epoch, or only an error code; failure() builds
 * the latter with every other field left at its default.
 */
package com.selsatia.dmr.engine.mesh

internal data class ChannelSelection(
    val session: AndroidMeshLinkSession? = null,
    val identity: MeshDeviceIdentity? = null,
    val epoch: Long = 0L,
    val errorCode: String? = null
) {
    companion object { fun failure(code: String) = ChannelSelection(errorCode = code) }
}
