/*
 * Handles a radio reconnect request: it bumps a stored reconnect counter, clears cached identity,
 * diagnostics and the privacy-lab flag, force-stops PTT, then sends the LOCK_RF action to the
 * foreground radio service.
 */
package com.selsatia.dmr

import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit

import com.selsatia.dmr.service.LinkdRadioService

internal suspend fun AppViewModel.reconnectRadio() {
    val preferences = context.linkdPreferences
    preferences.edit { mutablePreferences ->
        val attempts = mutablePreferences[cj1ReconnectCountPreference] ?: 0
        // A missing count starts at 0, and the count stops at 10,000, so 9,999 becomes 10,000 and
        // stays there.
        mutablePreferences[cj1ReconnectCountPreference] = (attempts + 1).coerceAtMost(10_000)
    }
    mutableIdentity.value = null
    mutableDiagnostics.value = null
    mutableCj1PrivacyLabInitialized.value = false
    pttCoordinator.forceStop("Radio reconnect requested.")
    ContextCompat.startForegroundService(
        context,
        Intent(context, LinkdRadioService::class.java).setAction("com.selsatia.dmr.action.LOCK_RF"),
    )
}
