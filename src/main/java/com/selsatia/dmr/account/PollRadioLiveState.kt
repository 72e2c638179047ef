/*
 * Refreshes radio live state until the selected talkgroup changes, checked after each wait of
 * pollAfterMillis or one second.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.delay

internal suspend fun AccountViewModel.pollRadioLiveState(talkgroupId: String?) {
    while (state.value.selectedTalkgroupId == talkgroupId) {
        repository.refreshRadioLiveState()
        delay(state.value.liveState?.pollAfterMillis ?: 1_000L)
    }
}
