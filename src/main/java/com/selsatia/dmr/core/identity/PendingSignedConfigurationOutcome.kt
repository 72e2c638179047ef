/*
 * Records whether a pending signed configuration was applied or rejected.
 */
package com.selsatia.dmr.core.identity

enum class PendingSignedConfigurationOutcome { APPLIED, REJECTED }
