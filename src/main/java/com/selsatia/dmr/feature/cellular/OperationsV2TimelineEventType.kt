/*
 * Distinguishes the two timeline event kinds, an assignment being assigned or released.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsV2TimelineEventType {
    ASSIGNMENT_ASSIGNED,
    ASSIGNMENT_RELEASED,
}
