/*
 * Runs radio directory maintenance for the selected group while the lifecycle owner is started.
 */
package com.selsatia.dmr

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selsatia.dmr.account.AccountViewModel

internal suspend fun observeRadioDirectory(
    selectedAccountGroupId: String?,
    lifecycleOwner: LifecycleOwner,
    accountViewModel: AccountViewModel,
    cellularPresenceActive: Boolean
) {
    // With no group selected, returns without observing.
    val groupId = selectedAccountGroupId ?: return
    // The block is cancelled below STARTED and run again on each restart, and this call suspends
    // until the lifecycle is destroyed.
    lifecycleOwner.lifecycle.repeatOnLifecycle(state = Lifecycle.State.STARTED) {
        accountViewModel.maintainRadioDirectory(
            groupId,
            true,
            !cellularPresenceActive
        )
    }
}
