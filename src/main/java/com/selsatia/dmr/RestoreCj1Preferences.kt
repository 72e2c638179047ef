/*
 * Writes restored settings into linkdPreferences in a single edit block. Transport, nearby and
 * Bluetooth PTT come from the caller's arguments. Profile, route, diagnostics and config version
 * are read from the backup keys in stored.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.selsatia.dmr.account.Cj1BluetoothAudioRoute
import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.account.Cj1RequestedTransport

internal suspend fun AppViewModel.restoreCj1Preferences(
    restoredTransport: Cj1RequestedTransport,
    restoredNearby: Boolean,
    stored: Preferences,
    restoredBluetoothPtt: Boolean,
) {
    context.linkdPreferences.edit { preferences ->
        preferences[cj1RequestedTransportPreference] = restoredTransport.name
        preferences[cj1NearbyDirectEnabledPreference] = restoredNearby
        // A missing or unknown stored name falls back to STANDARD, because runCatching turns the
        // valueOf exception into the default. For example, a stored "FOO" writes "STANDARD".
        preferences[cj1PhysicalProfilePreference] = runCatching {
            Cj1PhysicalProfile.valueOf(
                stored[cj1BackupPhysicalProfilePreference] ?: Cj1PhysicalProfile.STANDARD.name
            )
        }.getOrDefault(Cj1PhysicalProfile.STANDARD).name
        // Uses the same fallback pattern, with DEVICE as the default.
        preferences[cj1BluetoothRoutePreference] = runCatching {
            Cj1BluetoothAudioRoute.valueOf(
                stored[cj1BackupBluetoothRoutePreference] ?: Cj1BluetoothAudioRoute.DEVICE.name
            )
        }.getOrDefault(Cj1BluetoothAudioRoute.DEVICE).name
        preferences[cj1BluetoothPttRequestedPreference] = restoredBluetoothPtt
        preferences[cj1DiagnosticsAllowedPreference] =
            stored[cj1BackupDiagnosticsAllowedPreference] ?: false
        // A missing backup version removes the key rather than keeping the current value.
        val restoredCfgVer = stored[cj1BackupAppliedConfigVersionPreference]
        if (restoredCfgVer != null) {
            preferences[cj1AppliedConfigVersionPreference] = restoredCfgVer
        } else {
            preferences.remove(cj1AppliedConfigVersionPreference)
        }
        // Rollback is marked unavailable after every restore.
        preferences[cj1RollbackAvailablePreference] = false
    }
}
