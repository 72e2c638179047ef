/*
 * Describes an actor: its id, its role and the property ids the policy checks.
 */
package com.selsatia.dmr.core.model

data class DispatcherLiteActor(
    val actorId: String,
    val role: DispatcherLiteRole,
    val propertyIds: Set<String>,
)
