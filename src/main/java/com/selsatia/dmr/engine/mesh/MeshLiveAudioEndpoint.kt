/*
 * Declares a closeable live-audio channel. Transmit starts under a PttOperationPermit and hands
 * each PCM frame to a suspending callback, while received frames are played and stopped per call
 * id.
 */
package com.selsatia.dmr.engine.mesh

interface MeshLiveAudioEndpoint : AutoCloseable {
    suspend fun startTransmit(
        permit: PttOperationPermit,
        onPcmFrame: suspend (ByteArray) -> Result<Unit>
    ): Result<Unit>

    suspend fun playPcmFrame(callId: String, frame: ByteArray): Result<Unit>
    suspend fun stopReceive(callId: String): Result<Unit>
    suspend fun stopTransmit(): Result<Unit>

    override fun close()
}
