/*
 * Begins a locked radio connection. If a link is already connected, connecting or initializing, it
 * does nothing. Otherwise it clears identity, diagnostics and the privacy-lab flag, force-stops
 * PTT, and sends LOCK_RF to the foreground radio service.
 */
package com.selsatia.dmr

import android.content.Intent

import androidx.core.content.ContextCompat

import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.service.LinkdRadioService

internal class AppViewModelConnectLock(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): Boolean {
        if (viewModel.radioState.value.connection == ConnectionState.CONNECTED ||
            viewModel.radioState.value.connection == ConnectionState.CONNECTING ||
            viewModel.radioState.value.connection == ConnectionState.INITIALIZING
        ) {
            // False tells the caller that no lock request was sent and that no state was cleared.
            return false
        }
        viewModel.mutableIdentity.value = null
        viewModel.mutableDiagnostics.value = null
        viewModel.mutableCj1PrivacyLabInitialized.value = false
        // PTT is stopped before the service is started, so no transmission is still active when
        // the RF lock is requested.
        viewModel.pttCoordinator.forceStop("Preparing a safe radio connection.")
        ContextCompat.startForegroundService(
            viewModel.context,
            Intent(viewModel.context, LinkdRadioService::class.java).setAction("com.selsatia.dmr.action.LOCK_RF"),
        )
        return true
    }
}
