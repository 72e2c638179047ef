/*
 * Valid when no issue is an error; warnings alone still pass.
 */
package com.selsatia.dmr.core.model

data class ValidationResult(
    val issues: List<ValidationIssue> = emptyList(),
) {
    val isValid: Boolean
        get() = issues.none { it.severity == ValidationSeverity.ERROR }
}
