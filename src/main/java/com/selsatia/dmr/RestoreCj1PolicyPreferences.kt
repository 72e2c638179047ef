/*
 * Writes a saved Cj1RuntimeFeatureState back to preferences in one DataStore edit, so all keys are
 * updated in a single transaction.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.edit

internal suspend fun AppViewModel.restoreCj1PolicyPreferences(previous: Cj1RuntimeFeatureState) {
    context.linkdPreferences.edit { preferences ->
        preferences[cj1RequestedTransportPreference] = previous.requestedTransport.name
        preferences[cj1NearbyDirectEnabledPreference] = previous.nearbyDirectEnabled
        preferences[cj1PhysicalProfilePreference] = previous.physicalProfile.name
        preferences[cj1BluetoothRoutePreference] = previous.bluetoothAudioRoute.name
        preferences[cj1BluetoothPttRequestedPreference] = previous.bluetoothPttRequested
        preferences[cj1DiagnosticsAllowedPreference] = previous.diagnosticsAllowed
        // A null version deletes the key rather than keeping whatever value it held.
        previous.appliedConfigVersion?.let { preferences[cj1AppliedConfigVersionPreference] = it }
            ?: preferences.remove(cj1AppliedConfigVersionPreference)
        // Rollback is marked unavailable once the prior state is restored.
        preferences[cj1RollbackAvailablePreference] = false
    }
}
