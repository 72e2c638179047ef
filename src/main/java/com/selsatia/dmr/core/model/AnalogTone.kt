package com.selsatia.dmr.core.model

/**
 * A CTCSS tone ("67.0") or DCS code ("023"); value is ignored for NONE.
 */
data class AnalogTone(
    val type: Type,
    val value: String,
) {
    enum class Type { NONE, CTCSS, DCS_NORMAL, DCS_INVERTED }
}
