/*
 * Why reconcile kept the current lease or issued a new one.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshControllerReconciliationReason {
    STABLE,
    ELECTED,
    CONTROLLER_INELIGIBLE,
    SPLIT_BRAIN_RECONCILED
}
