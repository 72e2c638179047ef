/*
 * Drives the push-to-talk line through a sysfs file, where "0" keys the transmitter and "1"
 * releases it, each written as one ASCII byte.
 */
package com.selsatia.dmr.radio.cj1

import java.io.FileOutputStream

object AndroidCj1PttGate : Cj1PttGate {

    override fun assertTransmit() {
        write(value = "0")
    }

    override fun release() {
        write(value = "1")
    }

    private fun write(value: String) {
        FileOutputStream(PTT_PATH, false).use { output ->
            output.write(value.single().code)
            output.flush()
        }
    }

    private const val PTT_PATH = "/sys/devices/platform/dmr_gpio/dmrptt"
}
