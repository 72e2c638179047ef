/*
 * Pairs one ProfessionalV2Mutation with a clientRequestId string as an immutable value.
 */
package com.selsatia.dmr.account

internal data class ProfessionalV2MutationState(
    val mutation: ProfessionalV2Mutation,
    val clientRequestId: String,
)
