/*
 * Requested mesh session policy. By default it requires authenticated discovery and encryption,
 * forbids audio persistence and delayed voice, and permits playback only for USER nodes.
 */
package com.selsatia.dmr.engine.mesh

data class MeshSessionRequest(
    val mode: OfflineMeshMode,
    val nodeRole: MeshNodeRole,
    val maxHopLimit: Int,
    val authenticatedDiscoveryRequired: Boolean = true,
    val endToEndEncryptionRequired: Boolean = true,
    val audioPersistencePermitted: Boolean = false,
    val delayedVoicePermitted: Boolean = false,
    val playbackPermitted: Boolean = nodeRole == MeshNodeRole.USER,
)
