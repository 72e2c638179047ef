/*
 * Role name plus acknowledge, resolve and floor-preemption rights; preemption defaults to false.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsPermissions(
    val role: String,
    val canAcknowledge: Boolean,
    val canResolve: Boolean,
    val canPreemptFloor: Boolean = false
)
