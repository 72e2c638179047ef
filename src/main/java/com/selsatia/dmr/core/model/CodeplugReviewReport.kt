/*
 * Bundles assistance findings with how many zones, channels and contacts were reviewed.
 */
package com.selsatia.dmr.core.model

data class CodeplugReviewReport(
    val findings: List<AssistanceFinding>,
    val reviewedZoneCount: Int,
    val reviewedChannelCount: Int,
    val reviewedContactCount: Int,
) {
    /**
     * Recounted by scanning the findings on every read, not stored.
     */
    val errorCount: Int get() = findings.count { it.severity == AssistanceSeverity.ERROR }
    val warningCount: Int get() = findings.count { it.severity == AssistanceSeverity.WARNING }
}
