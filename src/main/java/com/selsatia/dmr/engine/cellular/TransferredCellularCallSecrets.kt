/*
 * Holds call key and salt bytes; clear zeroes both arrays in place, so every reference to them
 * sees zeros.
 */
package com.selsatia.dmr.engine.cellular

class TransferredCellularCallSecrets(
    val keyBytes: ByteArray,
    val callSalt: ByteArray,
) {
    fun clear() {
        keyBytes.fill(0)
        callSalt.fill(0)
    }
}
