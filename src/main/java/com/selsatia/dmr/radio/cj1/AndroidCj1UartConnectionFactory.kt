/*
 * Opens the CJ-1 UART at a fixed serial device path and 57600 baud through
 * openAndroidCj1UartConnection.
 */
package com.selsatia.dmr.radio.cj1

internal object AndroidCj1UartConnectionFactory : Cj1UartConnectionFactory {

    override fun open(): Cj1UartConnection =
        openAndroidCj1UartConnection(
            DEVICE_PATH,
            BAUD_RATE,
        )

    private const val BAUD_RATE = 57_600

    private const val DEVICE_PATH = "/dev/ttyS1"
}
