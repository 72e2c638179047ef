/*
 * Kinds of difference that a single codeplug change can record.
 */
package com.selsatia.dmr.core.model

enum class CodeplugChangeType {
    ADDED,
    REMOVED,
    CHANGED,
}
