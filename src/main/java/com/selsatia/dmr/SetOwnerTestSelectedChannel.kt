/*
 * Writes only the channel's id under the owner-test selected-channel preference key.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences
import com.selsatia.dmr.core.model.RadioChannel

internal fun MutablePreferences.setOwnerTestSelectedChannel(channel: RadioChannel) {
    this[AppViewModel.OWNER_TEST_SELECTED_CHANNEL_ID] = channel.id
}
