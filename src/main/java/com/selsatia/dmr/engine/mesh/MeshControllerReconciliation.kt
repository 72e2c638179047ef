/*
 * Outcome of one reconcile: term, primary and optional backup, lease end and cause.
 */
package com.selsatia.dmr.engine.mesh

data class MeshControllerReconciliation(
    val scope: MeshControllerScope,
    val term: Long,
    val primaryControllerNodeId: String,
    val backupControllerNodeId: String?,
    val leaseExpiresAtMs: Long,
    val reason: MeshControllerReconciliationReason
)
