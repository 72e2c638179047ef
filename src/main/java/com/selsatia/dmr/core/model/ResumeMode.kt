/*
 * Enumerates three resume modes: carrier, time and manual.
 */
package com.selsatia.dmr.core.model

enum class ResumeMode {
    CARRIER,
    TIME,
    MANUAL,
}
