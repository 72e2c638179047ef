/*
 * Defines three admit criteria: always, channel free, or color code free.
 */
package com.selsatia.dmr.core.model

enum class AdmitCriteria {
    ALWAYS,
    CHANNEL_FREE,
    COLOR_CODE_FREE,
}
