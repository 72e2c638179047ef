/*
 * Sets the Cj1 nearby direct flag and drops the stored applied config version in the same edit.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.applyCj1NearbyDirect(enable: Boolean) {
    this[cj1NearbyDirectEnabledPreference] = enable
    remove(cj1AppliedConfigVersionPreference)
}
