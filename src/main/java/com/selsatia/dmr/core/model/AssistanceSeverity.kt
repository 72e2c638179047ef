/*
 * Ranks assistance findings as informational, warning or error.
 */
package com.selsatia.dmr.core.model

enum class AssistanceSeverity { INFO, WARNING, ERROR }
