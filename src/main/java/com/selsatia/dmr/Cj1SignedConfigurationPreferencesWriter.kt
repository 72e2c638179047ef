/*
 * Copies the current CJ-1 runtime settings into backup keys, then overwrites the live keys with
 * the signed payload's values and marks rollback as available, all in one MutablePreferences edit
 * supplied by the caller.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.account.Cj1SignedConfigurationPayload

internal class Cj1SignedConfigurationPreferencesWriter(
    private val current: Cj1RuntimeFeatureState,
    private val payload: Cj1SignedConfigurationPayload,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Back up the current state before writing the signed payload's values.
        preferences[cj1BackupRequestedTransportPreference] = current.requestedTransport.name
        preferences[cj1BackupNearbyDirectEnabledPreference] = current.nearbyDirectEnabled
        preferences[cj1BackupPhysicalProfilePreference] = current.physicalProfile.name
        preferences[cj1BackupBluetoothRoutePreference] = current.bluetoothAudioRoute.name
        preferences[cj1BackupBluetoothPttRequestedPreference] = current.bluetoothPttRequested
        preferences[cj1BackupDiagnosticsAllowedPreference] = current.diagnosticsAllowed
        // A null applied version removes the backup key, so a rollback finds no version instead of
        // one left over from an earlier backup.
        current.appliedConfigVersion
            ?.let { preferences[cj1BackupAppliedConfigVersionPreference] = it }
            ?: preferences.remove(cj1BackupAppliedConfigVersionPreference)

        preferences[cj1RequestedTransportPreference] = payload.requestedTransport.name
        preferences[cj1NearbyDirectEnabledPreference] = payload.nearbyEnabled
        preferences[cj1PhysicalProfilePreference] = payload.physicalProfile.name
        preferences[cj1BluetoothRoutePreference] = payload.bluetoothAudioRoute.name
        preferences[cj1BluetoothPttRequestedPreference] = payload.bluetoothPttEnabled
        preferences[cj1DiagnosticsAllowedPreference] = payload.diagnosticsAllowed
        preferences[cj1AppliedConfigVersionPreference] = payload.configVersion
        // The rollback flag is set in the same edit as the backup keys, so it is never true before
        // a backup exists.
        preferences[cj1RollbackAvailablePreference] = true
    }
}
