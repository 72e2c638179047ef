package com.selsatia.dmr.service

import android.app.NotificationManager
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class OnCreateConnectionStateCollector(
    private val service: LinkdRadioService,
    private val scope: CoroutineScope,
) : FlowCollector<CommunicationState> {

    override suspend fun emit(value: CommunicationState) {
        when (value.connection) {
            // Records a live session so that a later FAULT can trigger recovery.
            CommunicationConnectionState.CONNECTED,
            CommunicationConnectionState.DEGRADED,
            -> service.hadConnectedSession = true

            CommunicationConnectionState.FAULT -> {
                // Recovery needs a prior session, no user disconnect, and no active recovery job;
                // a null job counts as inactive.
                if (
                    service.hadConnectedSession &&
                    !service.userRequestedDisconnect &&
                    (service.recoveryJob?.isActive != true)
                ) {
                    service.scheduleBoundedRecovery()
                }
            }

            else -> Unit
        }
        val transmitting = value.operation == CommunicationOperationState.TRANSMITTING
        val profile = service.controller.state.value.currentChannel
        // The channel timeout applies only on CJ1_RF; other transports pass null.
        val timeout = profile?.timeoutSeconds?.takeIf { value.transport == CommunicationTransport.CJ1_RF }
        // The wake lock is held only while transmitting.
        service.updateWakeLock(
            held = transmitting,
            timeout = timeout,
        )
        val notification = service.buildNotification(value)
        val accountPlaybackCandidate = shouldActivateAccountCellularMediaPlayback(
            hasPrimaryChannel = true,
            hasMediaPlaybackAuthorization = service.accountRepository.cellularAuthorization.value != null,
            transport = value.transport,
            connection = value.connection,
        )
        // Non-candidates only refresh notification 10101.
        if (!accountPlaybackCandidate) {
            service.getSystemService(NotificationManager::class.java)
                .notify(10101, notification)
            return
        }
        // If already in the media-playback foreground, refresh the notification instead of
        // promoting again.
        if (service.mediaPlaybackForegroundActive) {
            service.getSystemService(NotificationManager::class.java)
                .notify(10101, notification)
            return
        }
        // Any exception from promotion counts as failure instead of propagating.
        val promoted = runCatching {
            service.startForegroundCompat(
                notification = notification,
                mediaPlaybackCapable = true,
            )
        }.isSuccess
        // Could not stay in the foreground: release PTT and drop the connection.
        if (!promoted) {
            service.releaseAllServicePtt(
                "Cellular background receive could not stay foreground.",
            )
            service.communicationEngine.disconnect()
        }
    }
}
