/*
 * Pairs one concealment PCM frame with whether it was derived from a reference frame.
 */
package com.selsatia.dmr.radio.cj1

data class Cj1GatewayPcmConcealment(
    val frame: ByteArray,
    val usedReference: Boolean,
)
