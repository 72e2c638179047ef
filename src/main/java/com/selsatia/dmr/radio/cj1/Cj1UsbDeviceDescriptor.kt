/*
 * Identifies one USB port by its vendor ID, product ID and port index.
 */
package com.selsatia.dmr.radio.cj1

data class Cj1UsbDeviceDescriptor(
    val vendorId: Int,
    val productId: Int,
    val portIndex: Int,
) {
    /**
     * Hex IDs are padded to four digits, so 0xAB shows as 00AB.
     */
    val displayName: String
        get() = "USB %04X:%04X port %d".format(vendorId, productId, portIndex)
}
