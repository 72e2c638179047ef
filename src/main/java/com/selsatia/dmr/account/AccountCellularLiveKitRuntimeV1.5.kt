package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * This file holds one part of AccountCellularLiveKitRuntimeV1: the floor release,
 * capture revocation and disconnect paths, plus the server revalidation check.
 * Members used here but declared in other parts:
 *   private fun clearSource(source: PttInputSource): PressedStateUpdate
 *   internal fun clearAllSources()
 *   private suspend fun localRevocationOperation(block: suspend () -> Unit): Result<Unit>
 *   private class PressedStateUpdate
 */
internal class AccountCellularLiveKitRuntimeV1(
    private val account: AccountCellularAuthorizationSource,
) : AccountCellularMediaRuntime {

    private data class ActiveSession(
        val authorization: AccountCellularAuthorization,
        val credential: AccountCellularLiveKitCredential,
        val room: AccountCellularLiveKitRoom,
        var sourcePublication: AccountCellularLiveKitSourcePublication?,
    )

    @Volatile
    private var activeFloorCycle: Long? = null

    private val sessionMutex = Mutex()
    private val generation = AtomicLong()
    private val mutableStatus = MutableStateFlow<AccountCellularMediaStatus>(AccountCellularMediaStatus.Disconnected)

    private var session: ActiveSession? = null

    override suspend fun releaseFloor(source: PttInputSource): Result<Unit> {
        // Captured before clearSource so the teardown below only ends this floor cycle; if a newer
        // cycle has started by the time the lock is held, the check under the lock leaves it
        // alone.
        val endingCycle = activeFloorCycle
        val update = clearSource(source)
        // Other sources still hold the floor, so the microphone stays open until the last one is
        // released.
        if (!update.becameZero) return Result.success(Unit)
        return localRevocationOperation {
            // Runs to completion even if the caller is cancelled, so the microphone, publication
            // and status are never left half torn down.
            withContext(NonCancellable) {
                sessionMutex.withLock {
                    val activeSession = session ?: return@withLock
                    if (endingCycle == null || activeFloorCycle != endingCycle) return@withLock
                    val publication = activeSession.sourcePublication ?: return@withLock
                    activeSession.room.disableMicrophone(activeSession.credential.handle)
                    publication.release()
                    activeSession.sourcePublication = null
                    activeFloorCycle = null
                    mutableStatus.value = AccountCellularMediaStatus.Connected(microphoneWasOpen = false)
                }
            }
        }
    }

    override suspend fun revokeLocalCapture(code: String): Result<Unit> =
        localRevocationOperation {
            clearAllSources()
            withContext(NonCancellable) {
                sessionMutex.withLock {
                    revokeLocalCaptureCode(code)
                }
            }
        }

    override suspend fun revokeAndDisconnect(code: String): Result<Unit> =
        revokeAndDisconnectInternal(
            code = code,
            preservedServerRevalidation = null,
        )

    private suspend fun revokeAndDisconnectInternal(
        code: String,
        preservedServerRevalidation: AccountCellularMediaStatus?,
        onGenerationClaimed: (Long) -> Unit = { _ -> },
    ): Result<Unit> =
        localRevocationOperation {
            clearAllSources()
            val operationGeneration = sessionMutex.withLock {
                // Claimed under sessionMutex, and the callback sees the new generation before any
                // disconnect work starts.
                generation.incrementAndGet().also(onGenerationClaimed)
            }
            withContext(NonCancellable) {
                disconnectAfterRevocation(
                    generation = operationGeneration,
                    code = code,
                    preservedServerRevalidation = preservedServerRevalidation,
                )
            }
        }

    override fun canAttemptServerRevalidation(
        authorization: AccountCellularAuthorization,
        now: Instant,
    ): Boolean =
        account.cellularAuthorization.value === authorization &&
            mutableStatus.value.permitsServerRevalidationFor(authorization, now)

    private companion object
}
