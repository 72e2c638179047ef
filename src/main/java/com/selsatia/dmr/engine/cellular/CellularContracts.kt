/*
 * Shared checks for cellular execution: identifier patterns, a gate check applied only in
 * owner-test contexts, and an acceptance test that admits production adapters for production and
 * non-production adapters only when the owner-test gate reports no failure code.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

/**
 * Opaque IDs span 16 to 128 characters; evidence IDs span 3 to 128.
 */
internal val OPAQUE_EXECUTION_ID = Regex("""[A-Za-z0-9][A-Za-z0-9._:-]{15,127}""")
internal val EXECUTION_EVIDENCE_ID = Regex("""[A-Za-z0-9][A-Za-z0-9._:-]{2,127}""")

internal fun CellularExecutionContextV1.requireCurrent(backend: CellularBackendConfiguration, now: Instant) {
    when (this) {
        CellularExecutionContextV1.Production -> Unit
        is CellularExecutionContextV1.OwnerTest -> gate.requireCurrent(backend, now)
    }
}

internal fun CellularAdapterAcceptance.isAcceptedForExecutionV1(execution: CellularExecutionContextV1, backend: CellularBackendConfiguration, now: Instant): Boolean {
    if (implementationId.isBlank() || acceptanceEvidenceId.isBlank()) return false
    return when (execution) {
        CellularExecutionContextV1.Production -> productionEnabled
        is CellularExecutionContextV1.OwnerTest -> !productionEnabled && execution.gate.failureCode(backend, now) == null
    }
}

// Exactly 64 lowercase hex digits.
internal fun String.isExecutionSha256() = length == 64 && all { it in '0'..'9' || it in 'a'..'f' }
