/*
 * Records the requested CJ1 Bluetooth PTT setting inside a preferences edit.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyCj1BluetoothPttPolicy(enable: Boolean) {
    this[cj1BluetoothPttRequestedPreference] = enable
    // Removing the applied config version leaves no applied version recorded after this change.
    remove(cj1AppliedConfigVersionPreference)
}
