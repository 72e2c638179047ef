/*
 * An assignment is either currently held or has been released.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsV2AssignmentState { ASSIGNED, RELEASED }
