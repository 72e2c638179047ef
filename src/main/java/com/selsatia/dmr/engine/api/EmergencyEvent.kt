/*
 * Immutable emergency record: id, instant, nullable talkgroup and one of three kinds.
 */
package com.selsatia.dmr.engine.api

import java.time.Instant

data class EmergencyEvent(
    val id: String,
    val timestamp: Instant,
    val talkgroupId: Int?,
    val kind: Kind,
) {
    enum class Kind { DISTRESS, CHECK_IN, LOCATION_MARKER }
}
