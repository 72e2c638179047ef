/*
 * Wraps a flow of PrivacyProfile lists so collectors receive PrivacyProfilesProjection values, and
 * each collect call starts its own upstream collection through AppViewModelProjectionCollector.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelProjectionFlow(
    private val upstream: Flow<List<PrivacyProfile>>,
) : Flow<PrivacyProfilesProjection> {
    override suspend fun collect(
        collector: FlowCollector<PrivacyProfilesProjection>,
    ) {
        upstream.collect(AppViewModelProjectionCollector(collector))
    }
}
