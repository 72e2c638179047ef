/*
 * Programs a selected channel on the CJ-1 and then applies its Enhanced Privacy setup, reporting
 * success only through the two Ref holders supplied by the caller. It checks the transmit-intent
 * epoch, the caller's fence, the RF coordinator and the connection, stops any scan, programs the
 * channel and confirms privacy. Any failed check throws, so channelApplied stays false.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.RadioChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

internal class Cj1ChannelApplyBlock(
    private val channel: RadioChannel,
    private val model: AppViewModel,
    private val expectedTransmitIntentEpoch: Long,
    private val additionalApplyFence: () -> Boolean,
    private val knobTraceRequestId: Long?,
    private val preserveFailureInterlock: Boolean,
    private val deferTransmitAuthorizationAndInterlockConfirmation: Boolean,
    private val acknowledgedChannel: Ref.ObjectRef<RadioChannel>,
    private val channelApplied: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        // Looking up the id in the latest repository snapshot programs the stored version of the
        // channel, not the copy passed in, and a deleted channel fails before any radio work.
        val resolved =
            resolveLatestDurableCj1Channel(channel.id, model.repository.channels.first())
                ?: throw IllegalArgumentException("The selected channel no longer exists.")
        // A newer intent may have superseded this request.
        check(model.encryptedTransmitRevocationEpoch.get() == expectedTransmitIntentEpoch) {
            "A newer channel or privacy choice superseded this apply."
        }
        // The caller's fence is checked again after each suspending radio step, because it can
        // turn false while those steps run.
        check(additionalApplyFence()) {
            "The radio-service generation changed before channel programming."
        }
        check(model.cj1RfCoordinatorCommitted()) {
            "CJ-1 RF control changed before the channel could be applied."
        }
        if (model.radioState.value.connection != ConnectionState.CONNECTED) {
            error("The CJ-1 disconnected before the channel could be applied.")
        }
        // Stop any active scan before the channel is programmed.
        if (model.hasCj1ScanToStop()) {
            // The forced scan stop finishes before the active scan list id is cleared.
            model.runCj1ChannelOperationWhenReady(force = true, block = StopCj1ScanOperation(model))
            model.mutableActiveScanListId.value = null
        }
        knobTraceRequestId?.let { model.cj1KnobTrace.selectChannelStarted(it) }
        try {
            // The epoch is checked again because the scan stop above suspends, and a newer choice
            // can change it during that time.
            check(model.encryptedTransmitRevocationEpoch.get() == expectedTransmitIntentEpoch) {
                "A newer channel or privacy choice superseded this apply."
            }
            check(additionalApplyFence()) {
                "The radio-service generation changed before channel programming."
            }
            model.runCj1ChannelOperationWhenReady(
                block = ChannelProgramOperation(
                    model = model,
                    channel = resolved,
                ),
            )
            check(additionalApplyFence()) {
                "The radio-service generation changed during channel programming."
            }
            model.mutableActiveEnhancedPrivacyProfileId.value = null
        } catch (error: Throwable) {
            // Ending the trace before the rethrow keeps each selectChannelStarted paired with a
            // selectChannelEnded.
            knobTraceRequestId?.let { model.cj1KnobTrace.selectChannelEnded(it) }
            throw error
        }
        knobTraceRequestId?.let { model.cj1KnobTrace.selectChannelEnded(it) }
        model.applyEnhancedPrivacyForProgrammedChannelLocked(
            channel = resolved,
            transmitIntentEpoch = expectedTransmitIntentEpoch,
            preserveFailureInterlock = preserveFailureInterlock,
            deferTransmitAuthorizationAndInterlockConfirmation =
                deferTransmitAuthorizationAndInterlockConfirmation,
        )
        check(additionalApplyFence()) {
            "The radio-service generation changed during privacy confirmation."
        }
        // These outputs are written last, so channelApplied being true means every check passed,
        // and acknowledgedChannel holds the resolved copy.
        acknowledgedChannel.element = resolved
        model.cj1AppliedChannelBaseline.markApplied(resolved.id)
        channelApplied.element = true
    }
}
