/*
 * Holds one timeline entry: an assignment, acting and affected user IDs, and a string timestamp.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2TimelineEvent(
    val id: String,
    val eventType: OperationsV2TimelineEventType,
    val assignmentId: String,
    val actorUserId: String,
    val subjectUserId: String,
    val createdAt: String,
)
