/*
 * Exposes a preferences flow as a Boolean radio lock flow through
 * AppViewModelRadioLockEnabledCollector.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelRadioLockEnabledFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(transform: FlowCollector<Boolean>) {
        // Each collection wraps the caller's collector anew, and the flag is emitted for every
        // snapshot, even when it is unchanged.
        flow.collect(AppViewModelRadioLockEnabledCollector(transform))
    }
}
