/*
 * Groups a mesh link session, optional identity, floor cleanups and optional inbound call id into
 * one value.
 */
package com.selsatia.dmr.engine.mesh

internal data class RuntimeShutdown(
    val session: AndroidMeshLinkSession,
    val identity: MeshDeviceIdentity?,
    val cleanups: List<FloorCleanup>,
    val inboundCallId: String?,
)
