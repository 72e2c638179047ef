/*
 * Keeps the selected zone ID valid: if the new list lacks it, the first zone is selected, or null
 * when the list is empty.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Zone
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedZoneUpdater(
    private val model: AppViewModel,
) : FlowCollector<List<Zone>> {
    override suspend fun emit(value: List<Zone>) {
        if (value.none { it.id == model.mutableSelectedZoneId.value }) {
            model.mutableSelectedZoneId.value = value.firstOrNull()?.id
        }
    }
}
