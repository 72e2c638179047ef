/*
 * Being a fun interface, a lambda can supply endpoints with playback on or off.
 */
package com.selsatia.dmr.engine.mesh

fun interface MeshLiveAudioEndpointFactory {
    fun create(playbackEnabled: Boolean): MeshLiveAudioEndpoint
}
