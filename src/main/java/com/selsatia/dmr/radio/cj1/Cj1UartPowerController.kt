/*
 * Declares the two calls used to power the UART-side hardware up and down.
 */
package com.selsatia.dmr.radio.cj1

interface Cj1UartPowerController {
    fun powerUp()
    fun powerDown()
}
