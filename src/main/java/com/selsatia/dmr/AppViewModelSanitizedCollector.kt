/*
 * Forwards only the sanitizedProfiles list from each PrivacyProfilesProjection to the wrapped
 * collector, and the enhanced metadata is discarded.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelSanitizedCollector(
    private val collector: FlowCollector<List<PrivacyProfile>>,
) : FlowCollector<PrivacyProfilesProjection> {
    override suspend fun emit(value: PrivacyProfilesProjection) {
        collector.emit(value.sanitizedProfiles)
    }
}
