/*
 * Lists the two lifecycle states a check-in plan can be in.
 */
package com.selsatia.dmr.feature.cellular

enum class OperationsV2CheckInPlanState { ACTIVE, STOPPED }
