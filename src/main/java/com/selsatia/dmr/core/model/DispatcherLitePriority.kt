/*
 * Lists four priorities; ordinal and compareTo follow this order, so ROUTINE sorts lowest.
 */
package com.selsatia.dmr.core.model

enum class DispatcherLitePriority {
    ROUTINE,
    IMPORTANT,
    URGENT,
    EMERGENCY,
}
