/*
 * Models each account mutation request as one case of a sealed interface, and each case carries
 * only the ids and values its own operation needs. A `when` over ProfessionalV2Mutation can cover
 * all five cases without an else branch.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus

internal sealed interface ProfessionalV2Mutation {
    data class Status(
        val organizationId: String,
        val propertyId: String,
        val status: OperationsV2UnitStatus,
    ) : ProfessionalV2Mutation

    data class Assign(val incidentId: String, val userId: String) : ProfessionalV2Mutation

    data class ReleaseAssignment(val assignmentId: String) : ProfessionalV2Mutation

    data class PlanAction(val planId: String, val action: String) : ProfessionalV2Mutation {
        init {
            // Construction throws IllegalArgumentException for any other action string. copy()
            // also runs this check, so every PlanAction holds one of these two strings.
            require(action == "check-in" || action == "stop")
        }
    }

    data class StartPlan(
        val organizationId: String,
        val propertyId: String,
        val intervalSeconds: Int,
        val graceSeconds: Int,
    ) : ProfessionalV2Mutation
}
