/*
 * Writes the channel's id under AppViewModel's last-selected-channel key, replacing any earlier
 * value.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.core.model.RadioChannel

internal fun MutablePreferences.saveCj1LastSelectedChannel(channel: RadioChannel) {
    set(AppViewModel.CJ1_LAST_SELECTED_CHANNEL_ID, channel.id)
}
