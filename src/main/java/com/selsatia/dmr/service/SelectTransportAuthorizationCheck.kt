/*
 * Reads a fresh authorization snapshot from the hybrid engine and compares it with the expected
 * context before deciding whether to revoke.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationTransport

// Revokes the selected transport when its authorization context no longer matches the expected one.
internal suspend fun LinkdRadioService.checkSelectedTransportAuthorization(
    expectedAuthorizationContextId: String?,
    transport: CommunicationTransport,
): Result<Unit> {
    // A null expected context passes at once, without reading any snapshot.
    if (expectedAuthorizationContextId == null) {
        return Result.success(Unit)
    }
    val authorizationSelection = hybridAutoEngine
    val freshSelection = authorizationSelection.authorizationSelectionSnapshot()
    // Revoke happens only for the same transport with a non-null context that differs, e.g.
    // expected "A" and fresh "B"; a different transport or a null fresh context both succeed.
    if (freshSelection.transport != transport ||
        freshSelection.authorizationContextId == null ||
        freshSelection.authorizationContextId == expectedAuthorizationContextId
    ) {
        return Result.success(Unit)
    }
    return authorizationSelection.revokeSelectedTransportAfterAuthorizationFailure(
        "TRANSPORT_AUTHORIZATION_CONTEXT_CHANGED",
        freshSelection,
    )
}
