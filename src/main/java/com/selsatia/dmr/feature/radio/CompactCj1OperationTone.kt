/*
 * Lists six tones that classify an operation, from READY through FAULT.
 */
package com.selsatia.dmr.feature.radio

enum class CompactCj1OperationTone {
    READY,
    RECEIVE,
    TRANSMIT,
    SCAN,
    APPLYING,
    FAULT
}
