package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.input.restoreCj1Channel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class AppViewModelRadioEventCollector(
    private val model: AppViewModel,
    private val scope: CoroutineScope
) : FlowCollector<RadioEvent> {
    override suspend fun emit(value: RadioEvent) {
        val policy = model.metadataRetentionPolicy.value
        val persistenceOn = !model.localPersistenceSuspended.get() &&
            model.metadataPersistenceGate.isEnabled() &&
            policy != MetadataRetentionPolicy.DISABLED
        // Channel changes while a scan list is active are not persisted.
        val applyBracketOpen = model.mutableActiveScanListId.value != null
        // Scan state is read before this event's branch runs, so SCAN_STARTED and SCAN_STOPPED
        // events themselves are still logged.
        if (persistenceOn && !(value.type == RadioEventType.CHANNEL_CHANGED && applyBracketOpen)) {
            // A logging failure is swallowed so the state updates below still run.
            runCatching {
                // The cutoff is retentionDays before now; for example, 30 days is 2,592,000
                // seconds. A null retentionDays passes a null cutoff.
                model.repository.log(
                    value,
                    policy.retentionDays?.let { Instant.now().minusSeconds(it * 86_400L) }
                )
            }
        }
        // Reduced before the when so the TX_TIMEOUT_WARNING branch reads the updated value.
        // requireNotNull there throws if the reducer leaves it null for that event.
        model.mutableTxTimeoutWarning.value = reduceTxTimeoutWarning(
            current = model.mutableTxTimeoutWarning.value,
            event = value
        )
        when (value.type) {
            RadioEventType.CONNECTED -> {
                // Identity becomes null when the read fails.
                model.mutableIdentity.value = model.controller.readIdentity().getOrNull()
                model.controller.readDiagnostics()
                    .onSuccess { diagnostics ->
                        val healthDiagnostics = diagnostics.withDeviceHealth(model.deviceHealthMonitor.state.value)
                        model.mutableDiagnostics.value = healthDiagnostics
                        // Only a connect initializes the baseline. Later channel changes reconcile
                        // against it.
                        model.reconcileCj1PrivacyLabFromDiagnostics(healthDiagnostics, initializeBaseline = true)
                        runCatching {
                            model.repository.saveDiagnosticSnapshot(healthDiagnostics, model.radioState.value)
                        }
                    }
                model.mutableMessages.emit("Local radio connected.")
                // The channel last chosen (else the zone's default or first) is programmed again;
                // a service restart restores its own channel.
                if (model.radioState.value.currentChannel == null && model.restartJob?.isActive != true) {
                    val lastSelected = model.context.linkdPreferences.data.first()[AppViewModel.CJ1_LAST_SELECTED_CHANNEL_ID]
                    restoreCj1Channel(model.channels.value, model.zones.value, lastSelected, model.selectedZoneId.value)
                        ?.let(model::selectChannel)
                }
            }
            RadioEventType.DISCONNECTED -> {
                model.resetCj1AppliedChannelBaseline()
                model.mutableActiveScanListId.value = null
                model.mutableActiveEnhancedPrivacyProfileId.value = null
                model.mutableIdentity.value = null
                model.mutableDiagnostics.value = null
                model.mutableCj1PrivacyLabInitialized.value = false
            }
            // Unlike DISCONNECTED, a fault keeps the active scan list and diagnostics.
            RadioEventType.FAULT -> {
                model.resetCj1AppliedChannelBaseline()
                model.mutableActiveEnhancedPrivacyProfileId.value = null
                model.mutableIdentity.value = null
                model.mutableCj1PrivacyLabInitialized.value = false
                value.message?.let {
                    // The fault text is redacted before it is shown.
                    model.mutableMessages.emit("Radio fault: ${model.redactedMessage(it)}")
                }
            }
            RadioEventType.SCAN_STARTED -> {
                model.resetCj1AppliedChannelBaseline()
                value.message?.let { model.mutableActiveScanListId.value = it }
            }
            RadioEventType.SCAN_STOPPED -> {
                model.mutableActiveScanListId.value = null
                value.message?.takeIf { it.isNotBlank() }?.let { model.mutableMessages.emit(it) }
            }
            RadioEventType.CHANNEL_CHANGED -> {
                // Diagnostics are re-read on a channel change only outside a scan.
                if (model.cj1PrivacyLabAvailable && model.mutableActiveScanListId.value == null) {
                    model.controller.readDiagnostics()
                        .onSuccess { diagnostics ->
                            val healthDiagnostics = diagnostics.withDeviceHealth(model.deviceHealthMonitor.state.value)
                            model.mutableDiagnostics.value = healthDiagnostics
                            model.reconcileCj1PrivacyLabFromDiagnostics(healthDiagnostics)
                        }
                }
            }
            RadioEventType.TX_STARTED -> Unit
            RadioEventType.TX_ENDED -> Unit
            RadioEventType.TX_TIMEOUT_WARNING -> model.mutableMessages.emit(
                requireNotNull(model.mutableTxTimeoutWarning.value)
            )
            RadioEventType.TX_TIMEOUT -> value.message?.let {
                model.mutableMessages.emit(it)
            }
            RadioEventType.SCAN_NUISANCE_DELETED -> value.message?.let {
                model.mutableMessages.emit(it)
            }
            RadioEventType.RX_STARTED -> {
                if (model.mutableActiveScanListId.value != null) {
                    // The event's channel is preferred over the current channel. With neither,
                    // nothing is announced.
                    val channelName = value.channelId?.let { channelId ->
                        model.channels.value.firstOrNull { it.id == channelId }?.name
                    } ?: model.radioState.value.currentChannel?.name
                    if (channelName != null) {
                        model.channelAnnouncementController.announceScanResult(
                            settings = model.radioCueSettings.value,
                            channelName = channelName
                        )
                    }
                }
                return
            }
            else -> Unit
        }
    }
}
