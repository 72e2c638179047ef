/*
 * Refreshes the radio roster every roster pollAfterMillis, or five seconds, until another
 * talkgroup is selected.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.delay

internal suspend fun AccountViewModel.pollRadioRoster(talkgroupId: String?) {
    while (state.value.selectedTalkgroupId == talkgroupId) { repository.refreshRadioRoster(); delay(state.value.roster?.pollAfterMillis ?: 5_000L) }
}
