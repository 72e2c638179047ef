/*
 * Seven display tones, declared in order from NEUTRAL to FAULT.
 */
package com.selsatia.dmr.core.ui

enum class ProfessionalRadioTone {
    NEUTRAL,
    PRIMARY,
    READY,
    RECEIVE,
    TRANSMIT,
    WARNING,
    FAULT,
}
