package com.selsatia.dmr.radio.cj1

/**
 * Builds the 35-byte Mode 4 ARC4 payload: mode byte, enable flag, key ID, then a 32-byte
 * key area holding the five-byte key followed by 27 zero bytes.
 */
object Cj1V012Arc4Mode4Payload {
    /**
     * 35 = 3 header bytes (mode, enable, key ID) + 32-byte key area.
     */
    const val PAYLOAD_BYTES = 35
    const val ARC4_KEY_BYTES = 5
    const val KEY_AREA_OFFSET = 3
    const val KEY_AREA_BYTES = 32
    /**
     * 27 = 32-byte key area − 5 key bytes; ByteArray starts zeroed, so no explicit fill is needed.
     */
    const val ZERO_PADDING_BYTES = 27

    const val KEY_ID_OFFSET = 2

    fun enable(keyId: Int, key40: ByteArray): ByteArray {
        require(keyId in Cj1V012Arc4DeviceAuthorization.KEY_ID_RANGE) {
            "ARC4 Key ID must fit in one byte."
        }
        require(key40.size == ARC4_KEY_BYTES) {
            "ARC4 key must be exactly 40 bits."
        }

        return ByteArray(PAYLOAD_BYTES).also { payload ->
            payload[0] = 0x04
            payload[1] = 0x01
            payload[KEY_ID_OFFSET] = keyId.toByte()
            key40.copyInto(payload, destinationOffset = KEY_AREA_OFFSET)
        }
    }

    /**
     * Same 35-byte length as enable, with key ID and key area left all zero.
     */
    fun disable(): ByteArray = ByteArray(PAYLOAD_BYTES).apply {
        this[0] = 0x04
        this[1] = 0x00
    }
}
