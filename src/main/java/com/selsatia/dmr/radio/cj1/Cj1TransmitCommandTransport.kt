/*
 * Sends one transmit command and returns its outcome as a Result, with a default timeout of 1,500
 * ms.
 */
package com.selsatia.dmr.radio.cj1

internal interface Cj1TransmitCommandTransport {
    suspend fun sendTransmitCommand(command: ByteArray, timeoutMs: Long = 1_500L): Result<Unit>
}
