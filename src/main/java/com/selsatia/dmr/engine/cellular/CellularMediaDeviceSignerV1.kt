/*
 * Takes message bytes and returns signature bytes; implementations choose the key.
 */
package com.selsatia.dmr.engine.cellular

interface CellularMediaDeviceSignerV1 {
    fun sign(message: ByteArray): ByteArray
}
