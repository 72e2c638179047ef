/*
 * Saves an Enhanced Privacy key for a profile while holding the channel-apply mutex. If that
 * profile is live on the current channel, it first revokes encrypted transmit and resets the
 * session, then stores the key and re-applies either a displaced selection or the current channel.
 * The Ref holders and AtomicBoolean carry the epoch, claim and progress flags, which the cleanup
 * paths read and the caller can observe. On cancellation or failure the claim is reconciled, and
 * failures are reported as messages rather than rethrown. The key bytes are zeroed in the finally
 * block.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.ConnectionState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.enhancedPrivacySaveJob(
    saveBodyEntered: AtomicBoolean,
    transmitIntentEpoch: Ref.ObjectRef<Long?>,
    mutationClaim: Ref.ObjectRef<Cj1PrivacyMutationClaim?>,
    transferredSelectionApplyAttempted: Ref.BooleanRef,
    ownedKey: ByteArray,
    profileId: String?,
    alias: String,
    keyId: Int,
) {
    try {
        // Set before any check, so it is already true if authorization fails.
        saveBodyEntered.set(true)
        // Set by the store step once the key has been written.
        var keyCommitted = false
        try {
            check(privacyMetadataAuthorization.isAuthorized()) {
                "Unlock privacy controls before saving an Enhanced Privacy key."
            }
            requireEnhancedPrivacyAuthorization()
            cj1ChannelApplyMutex.withLock {
                val claim = mutationClaim.element
                // An epoch that moved past the claim's means a newer mutation began, so the save
                // aborts instead of overriding it; a null claim skips the check.
                check(claim == null || encryptedTransmitRevocationEpoch.get() == claim.epoch) {
                    "A newer channel or privacy choice started before the key was saved."
                }
                val currentChannel = controller.state.value.currentChannel
                // True when the profile being saved is live on the current channel's radio session.
                val sessionActiveForChannel = profileId != null && currentChannel != null &&
                    currentChannel.privacyProfileId == profileId &&
                    enhancedPrivacySession.value.let { session ->
                        session.active && session.hardwareWriteConfirmed &&
                            session.channelId == currentChannel.id
                    }
                if (sessionActiveForChannel) {
                    // An epoch already supplied by the caller is reused; otherwise a new intent is
                    // begun, its claim recorded, and its epoch, possibly null, becomes the
                    // transmit epoch.
                    if (transmitIntentEpoch.element == null) {
                        transmitIntentEpoch.element = beginPrivacyMutationIntentPreservingSelection().also { beganClaim ->
                            mutationClaim.element = beganClaim
                        }?.epoch
                        mutableActiveEnhancedPrivacyProfileId.value = null
                    }
                    // Transmit is revoked and the session reset before the key is replaced, so the
                    // running session is not left using the old key.
                    revokeEncryptedTransmitLocked()
                    localDataMutationBarrier.mutate {
                        enhancedPrivacyResetLocked()
                    }
                }
                localDataMutationBarrier.mutate {
                    storeEnhancedPrivacyKeyLocked(
                        profileId = profileId,
                        alias = alias,
                        keyId = keyId,
                        ownedKey = ownedKey,
                        keyCommitted = { keyCommitted = true },
                    )
                }
                // The claim's displaced selection takes precedence over re-applying the current
                // channel.
                val transferred = mutationClaim.element?.displacedSelection
                if (transferred != null) {
                    // Set before the apply, so cleanup treats a transferred apply that throws
                    // partway as attempted.
                    transferredSelectionApplyAttempted.element = true
                    applyTransferredCj1SelectionLocked(
                        transferred,
                        requireNotNull(transmitIntentEpoch.element),
                    )
                } else if (
                    currentChannel != null &&
                    sessionActiveForChannel &&
                    currentChannel.privacyProfileId == profileId &&
                    controller.state.value.connection == ConnectionState.CONNECTED
                ) {
                    // Re-applies only a channel whose session was active and whose radio is
                    // connected; a missing epoch makes requireNotNull throw, which the handlers
                    // below report.
                    applyCj1ChannelLocked(
                        currentChannel,
                        {},
                        epoch = requireNotNull(transmitIntentEpoch.element),
                    )
                }
            }
            // Runs after the mutex is released, and only when an intent epoch exists.
            transmitIntentEpoch.element?.let { epoch ->
                confirmPrivacyTransitionTransmitInterlockIfCurrent(epoch)
            }
            mutableMessages.emit(
                "${alias.trim()} saved as Enhanced Privacy Key ID $keyId. The key value cannot be displayed or exported.",
            )
        } catch (cancelled: CancellationException) {
            mutationClaim.element?.let { claim ->
                if (transferredSelectionApplyAttempted.element) {
                    // NonCancellable lets this suspending reconciliation finish even though the
                    // coroutine is already cancelled.
                    withContext(NonCancellable) {
                        reconcileTransferredSelectionAfterCancel(claim)
                    }
                } else {
                    reconcileFailedPrivacyMutation(claim)
                }
            }
            // Rethrown so cancellation still propagates after cleanup.
            throw cancelled
        } catch (error: Throwable) {
            mutationClaim.element?.let { claim ->
                if (transferredSelectionApplyAttempted.element) {
                    withContext(NonCancellable) {
                        reconcileTransferredSelectionAfterFailure(claim)
                    }
                } else {
                    reconcileFailedPrivacyMutation(claim)
                }
            }
            // Once the key is stored, a later failure only affects re-applying the radio session.
            val message = if (keyCommitted) {
                "The Enhanced Privacy key was saved, but the active radio session could not be reapplied: " +
                    "${safeMessage(error)}. Select the channel again after the radio is ready."
            } else {
                "Enhanced Privacy key was not saved: ${safeMessage(error)}"
            }
            mutableMessages.emit(message)
        }
    } finally {
        // Zeroed on every exit path, including cancellation, before the operation is ended.
        ownedKey.fill(0)
        endEnhancedPrivacyOperation()
    }
}
