/*
 * Holds the CJ-1 protocol command codes, one constant per operation such as channel setup,
 * transmit, encryption, volume, monitor, status, version and RSSI.
 */
package com.selsatia.dmr.radio.cj1.protocol

object Cj1Commands {
    const val DIGITAL_CHANNEL = 0x22
    const val ANALOG_CHANNEL = 0x23
    const val TRANSMIT = 0x26
    const val INITIALIZATION = 0x27
    const val ENCRYPTION = 0x29
    const val VOLUME = 0x2E
    const val MONITOR = 0x2F
    const val MICROPHONE_GAIN = 0x2A
    const val RECEIVED_CALL_INFO = 0x2B
    const val MODULE_STATUS = 0x36
    const val VERSION = 0x34
    const val RSSI = 0x32
    const val TIMEOUT_TIMER = 0x3B
}
