/*
 * Tells session diagnostics whether transmitted voice came from the microphone or a gateway.
 */
package com.selsatia.dmr.radio.cj1

internal enum class Cj1VoiceTxSource {
    MICROPHONE,
    GATEWAY,
}
