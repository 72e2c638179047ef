/*
 * While the owner's lifecycle is at least STARTED, keeps the account view model maintaining the
 * radio directory for the selected group.
 */
package com.selsatia.dmr

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.selsatia.dmr.account.AccountViewModel

internal suspend fun observeRadioDirectory(
    owner: LifecycleOwner,
    model: AccountViewModel,
    selectedAccountGroupId: String?
) {
    // With no selected group, the function returns at once and nothing is maintained.
    val groupId = selectedAccountGroupId ?: return
    // Runs the block at each move up to STARTED, cancels it on each fall below STARTED, and
    // suspends until the lifecycle is destroyed.
    owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        model.maintainRadioDirectory(groupId)
    }
}
