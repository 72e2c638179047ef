/*
 * Copies each 160-byte receive PCM frame twice, for gateway and speaker; other sizes throw.
 */
package com.selsatia.dmr.radio.cj1

internal class Cj1ReceivePcmRouter {
    fun route(pcm: ByteArray): Cj1ReceivePcmRoutes {
        require(pcm.size == PCM_FRAME_BYTES)
        return Cj1ReceivePcmRoutes(
            gatewayPcm = pcm.copyOf(),
            speakerPcm = pcm.copyOf(),
        )
    }

    private companion object {
        const val PCM_FRAME_BYTES = 160
    }
}
