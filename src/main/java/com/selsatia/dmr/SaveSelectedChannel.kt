/*
 * Persists the chosen channel's id into DataStore preferences within one edit transaction.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.edit
import com.selsatia.dmr.core.model.RadioChannel

internal suspend fun AppViewModel.saveSelectedChannel(channel: RadioChannel) {
    context.linkdPreferences.edit { preferences ->
        preferences.setOwnerTestSelectedChannel(channel)
    }
}
