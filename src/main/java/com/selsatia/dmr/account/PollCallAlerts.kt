/*
 * Refreshes call alerts while the given talkgroup, or none for null, stays selected, waiting the
 * alerts' pollAfterMillis or three seconds.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.delay

internal suspend fun AccountViewModel.pollCallAlerts(talkgroupId: String?) {
    while (state.value.selectedTalkgroupId == talkgroupId) {
        repository.refreshCallAlerts()
        delay(state.value.callAlerts?.pollAfterMillis ?: 3_000L)
    }
}
