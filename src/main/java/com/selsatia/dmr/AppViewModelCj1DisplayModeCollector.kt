/*
 * Maps every preferences snapshot to a Cj1DisplayMode and forwards it downstream, one emission per
 * snapshot.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import com.selsatia.dmr.core.model.Cj1DisplayMode
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelCj1DisplayModeCollector(
    private val downstream: FlowCollector<Cj1DisplayMode>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The lookup gives null when the key is unset, and parseCj1DisplayMode is called on that
        // nullable value.
        downstream.emit(value[cj1DisplayModePreference].parseCj1DisplayMode())
    }
}
