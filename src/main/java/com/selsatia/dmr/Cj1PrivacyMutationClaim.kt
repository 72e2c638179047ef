/*
 * Pairs an epoch value with an optional displaced pending selection intent.
 */
package com.selsatia.dmr

internal data class Cj1PrivacyMutationClaim(
    val epoch: Long,
    val displacedSelection: Cj1PendingSelectionIntent?
)
