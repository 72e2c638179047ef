/*
 * Holds separate gateway and speaker copies of one receive frame.
 */
package com.selsatia.dmr.radio.cj1

data class Cj1ReceivePcmRoutes(
    val gatewayPcm: ByteArray,
    val speakerPcm: ByteArray,
)
