/*
 * Describes one validation problem by its field, message and severity.
 */
package com.selsatia.dmr.core.model

data class ValidationIssue(
    val field: String,
    val message: String,
    val severity: ValidationSeverity,
)
