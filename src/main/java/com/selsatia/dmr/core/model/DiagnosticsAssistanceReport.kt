/*
 * Wraps assistance findings; both counts are recomputed by scanning the list on every read.
 */
package com.selsatia.dmr.core.model

data class DiagnosticsAssistanceReport(
    val findings: List<AssistanceFinding>,
) {
    val errorCount: Int
        get() = findings.count { it.severity == AssistanceSeverity.ERROR }
    val warningCount: Int
        get() = findings.count { it.severity == AssistanceSeverity.WARNING }
}
