/*
 * Enumerates three sound profiles: silent, classic radio style, and custom.
 */
package com.selsatia.dmr.core.model

enum class RadioSoundProfile {
    SILENT,
    CLASSIC_RADIO,
    CUSTOM,
}
