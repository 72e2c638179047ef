/*
 * Only ERROR makes a ValidationResult invalid; WARNING never does.
 */
package com.selsatia.dmr.core.model

enum class ValidationSeverity { WARNING, ERROR }
