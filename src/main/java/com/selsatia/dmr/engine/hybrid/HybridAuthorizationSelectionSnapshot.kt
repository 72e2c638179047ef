/*
 * Bundles a transport, selection epoch, nullable authorization context id and activity generation
 * into one value compared field by field.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationTransport

data class HybridAuthorizationSelectionSnapshot(
    val transport: CommunicationTransport,
    val selectionEpoch: Long,
    val authorizationContextId: String?,
    val authorizationActivityGeneration: Long,
)
