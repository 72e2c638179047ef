/*
 * Enumerates four check-in statuses; STOPPED also exists as a plan state.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsV2CheckInStatus { CURRENT, DUE, OVERDUE, STOPPED }
