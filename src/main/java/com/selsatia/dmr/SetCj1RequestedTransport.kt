/*
 * Records the requested transport by enum name in preferences and drops any stored applied-config
 * version.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences
import com.selsatia.dmr.account.Cj1RequestedTransport

internal fun MutablePreferences.setCj1RequestedTransport(requested: Cj1RequestedTransport) {
    this[cj1RequestedTransportPreference] = requested.name
    remove(cj1AppliedConfigVersionPreference)
}
