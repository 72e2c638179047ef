/*
 * Wraps another transport authorization gate and decides cellular requests itself, passing every
 * other transport to the delegate. Cellular decisions come from the account's current cellular
 * authorization and from the runtime engine's grant and revalidation state. The changes flow
 * merges the delegate's signals with ticks from the runtime and account streams, so observers can
 * re-run evaluate when state changes or a timed window lapses. evaluate reads the authorization
 * once and checks expiry, context id and that the value was not replaced. It then picks a result
 * per operation, falling back to requiring a live runtime grant.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.account.AccountCellularAuthorizationSource
import com.selsatia.dmr.account.AccountCellularPttEngineV1
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest

import java.time.Clock
import java.time.Duration

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest

class AccountCellularTransportAuthorizationGate(
    private val account: AccountCellularAuthorizationSource,
    private val runtime: AccountCellularPttEngineV1,
    private val delegate: TransportAuthorizationGate,
    private val clock: Clock = Clock.systemUTC(),
) : TransportAuthorizationGate {
    // Emits on every change and once more when the current grant or revalidation window runs out.
    override val changes: Flow<Unit> =
        merge(
            delegate.changes,
            runtime.authorizationChanges.transformLatest { status ->
                emit(Unit)
                // With no revalidation expiry there is no timed follow-up. transformLatest cancels
                // a pending delay when a new status arrives.
                val expiresAt = status.serverRevalidationExpiresAt ?: return@transformLatest
                delay(Duration.between(clock.instant(), expiresAt).toMillis().coerceAtLeast(0L))
                emit(Unit)
            },
            account.cellularAuthorization.transformLatest { authorization ->
                emit(Unit)
                authorization ?: return@transformLatest
                delay(Duration.between(clock.instant(), authorization.expiresAt).toMillis().coerceAtLeast(0L))
                emit(Unit)
            },
        )

    override suspend fun evaluate(request: TransportAuthorizationRequest): TransportAuthorizationDecision {
        if (request.transport != CommunicationTransport.CELLULAR) return delegate.evaluate(request)
        val current =
            account.cellularAuthorization.value
                ?: return TransportAuthorizationDecision.deny(CURRENT_MEMBERSHIP_REQUIRED)
        val hasGrant = runtime.hasCurrentRuntimeGrant(current, clock.instant())
        val membershipCurrent = current.isCurrent(clock.instant())
        val retryableRevalidation = runtime.canAttemptServerRevalidation(current, clock.instant())
        // The session counts as expired only when membership, runtime grant and retryable
        // revalidation are all missing.
        if (!membershipCurrent && !hasGrant && !retryableRevalidation) {
            return TransportAuthorizationDecision.deny(SESSION_EXPIRED)
        }
        // A null expected context id skips this check. Otherwise the caller must name the same
        // context as the current authorization.
        if (
            request.expectedAuthorizationContextId != null &&
            request.expectedAuthorizationContextId != current.contextId
        ) {
            return TransportAuthorizationDecision.deny(AUTHORIZATION_CONTEXT_CHANGED)
        }
        // The identity comparison catches the authorization being replaced while the checks above
        // ran, even by an equal value.
        if (account.cellularAuthorization.value !== current) {
            return TransportAuthorizationDecision.deny(AUTHORIZATION_CONTEXT_CHANGED)
        }
        when (request.operation) {
            // PTT has no early allow, so it always falls through to the live grant check.
            TransportAuthorizationOperation.PTT -> Unit
            TransportAuthorizationOperation.SELECT ->
                return TransportAuthorizationDecision.allow(EXACT_AUTHORIZATION_CURRENT, current.contextId)
            // Connecting needs no grant while membership or revalidation is usable and the engine
            // is not yet connected. Otherwise it falls through to the grant check.
            TransportAuthorizationOperation.CONNECT -> {
                if (
                    (membershipCurrent || retryableRevalidation) &&
                    runtime.state.value.connection != CommunicationConnectionState.CONNECTED
                ) {
                    return TransportAuthorizationDecision.allow(EXACT_AUTHORIZATION_CURRENT, current.contextId)
                }
            }
            TransportAuthorizationOperation.ACTIVE_OPERATION -> {
                if (retryableRevalidation) {
                    return TransportAuthorizationDecision.allow(EXACT_AUTHORIZATION_CURRENT, current.contextId)
                }
            }
        }
        // This is reached by PTT, and by CONNECT or ACTIVE_OPERATION when their early allow did
        // not apply.
        if (!hasGrant) return TransportAuthorizationDecision.deny(LIVE_GRANT_REQUIRED)
        return TransportAuthorizationDecision.allow(EXACT_AUTHORIZATION_CURRENT, current.contextId)
    }

    /**
     * Private aliases let the code names be used unqualified inside the class.
     */
    private companion object {
        const val CURRENT_MEMBERSHIP_REQUIRED = AccountCellularAuthorizationCodes.CURRENT_MEMBERSHIP_REQUIRED
        const val EXACT_AUTHORIZATION_CURRENT = AccountCellularAuthorizationCodes.EXACT_AUTHORIZATION_CURRENT
        const val LIVE_GRANT_REQUIRED = AccountCellularAuthorizationCodes.LIVE_GRANT_REQUIRED
        const val AUTHORIZATION_CONTEXT_CHANGED = AccountCellularAuthorizationCodes.AUTHORIZATION_CONTEXT_CHANGED
        const val SESSION_EXPIRED = AccountCellularAuthorizationCodes.SESSION_EXPIRED
    }
}
