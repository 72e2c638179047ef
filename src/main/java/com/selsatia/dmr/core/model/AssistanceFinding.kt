/*
 * Bundles one assistance result with its severity, advice text and optional related ids.
 */
package com.selsatia.dmr.core.model

data class AssistanceFinding(
    val code: String,
    val severity: AssistanceSeverity,
    val title: String,
    val explanation: String,
    val recommendation: String,
    val relatedIds: List<String> = emptyList()
)
