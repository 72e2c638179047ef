/*
 * Describes one codeplug difference: which entity, its display label, and how it changed.
 */
package com.selsatia.dmr.core.model

data class CodeplugChange(
    val entityType: String,
    val entityId: String,
    val displayName: String,
    val changeType: CodeplugChangeType,
)
