package com.selsatia.dmr.account

import android.content.Context
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class AccountCellularLiveKitRuntimeV1 @JvmOverloads internal constructor(
    context: Context?,
    private val api: AccountApiClient,
    private val account: AccountCellularAuthorizationSource,
    private val roomFactory: AccountCellularRoomFactory = LiveKitAccountCellularRoomFactory(),
    runtimeScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    private val enforcer: AccountCellularPolicyDecisionEnforcerV2? = null,
    private val now: () -> Instant = Instant::now,
    private val reconnectDelayMillis: Long = 1_000L,
    transportFactory: RoomTransportFactoryV20? = null,
    identityBeforeConnect: ((AccountCellularMediaSession) -> Unit)? = null,
    atomicParticipantWriter: AccountCellularAtomicParticipantMetadataWriter? = null,
) : AccountCellularMediaRuntime {
    private val sessionMutex = Mutex()
    private val generation = AtomicLong()
    private val mutableStatus = MutableStateFlow(AccountCellularMediaStatus())

    /**
     * Revokes local capture for [expectedSession] and disconnects it. The work runs
     * non-cancellable so a cancelled caller cannot leave capture half revoked.
     */
    private suspend fun revokeAndDisconnectExpectedSession(
        expectedSession: ReadyContext,
        code: String,
        preservedServerRevalidation: AccountCellularMediaStatus,
    ): Result<Unit> = localRevocationOperation {
        withContext(NonCancellable) {
            expectedSession.room.disconnect()
            // Replaces status with the given snapshot rather than copying the current value, so
            // later changes to other fields are dropped.
            mutableStatus.value = preservedServerRevalidation.copy(diagnosticCode = code)
        }
    }

    /** Drops the server revalidation window and keeps every other status field. */
    private fun clearServerRevalidationWindow() {
        mutableStatus.value = mutableStatus.value.copy(
            serverRevalidationWindow = null,
        )
    }

    /** True for account API failures reported as network, rate-limit or availability outages. */
    private fun Throwable.isTransientCellularAuthorityFailure(): Boolean {
        val code = (this as? AccountApiException)?.code
        val status = (this as? AccountApiException)?.httpStatus
        // Non-API exceptions give null for both, so they never count as transient.
        return code in setOf(
            "ACCOUNT_NETWORK_UNAVAILABLE",
            "RATE_LIMITED",
            "CELLULAR_UNAVAILABLE",
            "LIVEKIT_ADMIN_UNAVAILABLE",
        ) || status in setOf(429, 503)
    }

    /**
     * Milliseconds left until instant, clamped to 0 once it has passed; 2.5 s ahead gives 2500.
     */
    private fun until(instant: Instant): Long = Duration.between(now(), instant).toMillis().coerceAtLeast(0)

    private suspend fun <T> operation(
        failureGeneration: () -> Long? = { null },
        failureStillOwned: () -> Boolean = { true },
        block: suspend () -> T,
    ): Result<T> = try {
        Result.success(block())
    } catch (cause: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a FAULT.
        throw cause
    } catch (cause: Throwable) {
        // Prefers the API error code, then a message shaped like a code (e.g. "TIMEOUT"), else the
        // generic code; a message like "timed out" falls through.
        val code = (cause as? AccountApiException)?.code
            ?: cause.message?.takeIf { Regex("[A-Z0-9_]{3,96}").matches(it) }
            ?: "ACCOUNT_CELLULAR_OPERATION_FAILED"
        val fenceGeneration = failureGeneration()
        // Without a generation fence, the fault is written directly, without taking the session
        // lock.
        if (fenceGeneration == null && failureStillOwned()) {
            mutableStatus.value = mutableStatus.value.copy(
                connection = AccountCellularMediaConnection.FAULT,
                diagnosticCode = code,
            )
        } else {
            sessionMutex.withLock {
                // Write FAULT only if no newer session has bumped the generation since the failing
                // work began, so a failure from a superseded session cannot overwrite the current
                // session's status.
                if (fenceGeneration != null && generation.get() == fenceGeneration && failureStillOwned()) {
                    mutableStatus.value = mutableStatus.value.copy(
                        connection = AccountCellularMediaConnection.FAULT,
                        diagnosticCode = code,
                    )
                }
            }
        }
        Result.failure(AccountCellularOperationException(code, cause))
    }

    private suspend fun localRevocationOperation(block: suspend () -> Unit): Result<Unit> = try {
        block()
        Result.success(Unit)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        val diagnosticCode = cause.message
            ?.takeIf(Regex("[A-Z0-9_]{3,96}")::matches)
            ?: "ACCOUNT_CELLULAR_LOCAL_CAPTURE_REVOKE_FAILED"
        // Only the diagnostic code changes; connection state is left as it was.
        mutableStatus.value = mutableStatus.value.copy(diagnosticCode = diagnosticCode)
        Result.failure(AccountCellularOperationException(diagnosticCode, cause))
    }

    private companion object
}
