/*
 * Holds the running device's Build manufacturer, model, device and product strings; current()
 * reads them, turning any null into an empty string.
 */
package com.selsatia.dmr.radio.cj1

import android.os.Build

data class Cj1UartDeviceIdentity(
    val manufacturer: String,
    val model: String,
    val device: String,
    val product: String,
) {
    companion object {
        fun current(): Cj1UartDeviceIdentity = Cj1UartDeviceIdentity(
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            device = Build.DEVICE.orEmpty(),
            product = Build.PRODUCT.orEmpty(),
        )
    }
}
