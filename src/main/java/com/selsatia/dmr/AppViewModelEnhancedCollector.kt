/*
 * Unwraps each PrivacyProfilesProjection received from upstream and forwards only its
 * enhancedProfiles list to the wrapped collector.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelEnhancedCollector(
    private val collector: FlowCollector<List<EnhancedPrivacyProfileMetadata>>,
) : FlowCollector<PrivacyProfilesProjection> {
    override suspend fun emit(value: PrivacyProfilesProjection) {
        collector.emit(value.enhancedProfiles)
    }
}
