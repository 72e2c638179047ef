/*
 * Exposes a projection flow as a flow of enhanced metadata lists, and each collect call starts a
 * fresh upstream collection.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelEnhancedFlow(
    private val upstream: Flow<PrivacyProfilesProjection>,
) : Flow<List<EnhancedPrivacyProfileMetadata>> {
    override suspend fun collect(
        collector: FlowCollector<List<EnhancedPrivacyProfileMetadata>>,
    ) {
        upstream.collect(AppViewModelEnhancedCollector(collector))
    }
}
