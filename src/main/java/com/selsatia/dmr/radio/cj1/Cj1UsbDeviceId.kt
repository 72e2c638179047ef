/*
 * An exact VID/PID pair that cannot be built unless both values fit in 16 bits.
 */
package com.selsatia.dmr.radio.cj1

data class Cj1UsbDeviceId(
    val vendorId: Int,
    val productId: Int,
) {
    /**
     * A negative value or 0x10000 makes require throw IllegalArgumentException.
     */
    init {
        require(vendorId in USB_IDENTIFIER_RANGE) { "USB vendor ID must be a 16-bit value." }
        require(productId in USB_IDENTIFIER_RANGE) { "USB product ID must be a 16-bit value." }
    }

    private companion object {
        val USB_IDENTIFIER_RANGE = 0..0xffff
    }
}
