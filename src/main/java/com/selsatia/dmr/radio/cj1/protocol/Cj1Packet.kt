/*
 * Holds one decoded or to-be-encoded CJ-1 message as unsigned byte fields plus a data payload.
 */
package com.selsatia.dmr.radio.cj1.protocol

data class Cj1Packet(
    val command: Int,
    val operation: Int,
    val statusOrRequest: Int,
    val data: ByteArray = ByteArray(0)
) {
    /**
     * Prints the command in hex and only the payload length, so payload bytes never appear in
     * logs.
     */
    override fun toString(): String {
        return "Cj1Packet(" +
            "command=0x${command.toString(16)}, " +
            "operation=$operation, " +
            "statusOrRequest=$statusOrRequest, " +
            "dataLength=${data.size})"
    }
}
