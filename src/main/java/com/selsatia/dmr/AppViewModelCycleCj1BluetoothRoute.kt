/*
 * Saves the chosen Bluetooth audio route by its enum name and removes the applied-config version
 * key in the same preferences edit.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.account.Cj1BluetoothAudioRoute

internal class AppViewModelCycleCj1BluetoothRoute(private val next: Cj1BluetoothAudioRoute) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[cj1BluetoothRoutePreference] = next.name
        it.remove(cj1AppliedConfigVersionPreference)
    }
}
