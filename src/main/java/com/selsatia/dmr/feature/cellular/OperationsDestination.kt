/*
 * Immutable destination record: an id, a label, and an optional detail and talkgroup id.
 */
package com.selsatia.dmr.feature.cellular

public data class OperationsDestination(
    public val id: String,
    public val label: String,
    public val detail: String? = null,
    public val talkgroupId: String? = null,
)
