/*
 * Deletes the stored last-selected channel id key from the mutable preferences it is given.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

internal class Cj1LastSelectedChannelRemover {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(key = AppViewModel.CJ1_LAST_SELECTED_CHANNEL_ID)
    }
}
