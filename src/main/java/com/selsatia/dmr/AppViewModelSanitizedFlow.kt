/*
 * Presents a projection flow as a flow of sanitized profile lists, where each collect call
 * subscribes to upstream and hands its values to AppViewModelSanitizedCollector.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelSanitizedFlow(
    private val upstream: Flow<PrivacyProfilesProjection>,
) : Flow<List<PrivacyProfile>> {
    override suspend fun collect(
        collector: FlowCollector<List<PrivacyProfile>>,
    ) {
        upstream.collect(AppViewModelSanitizedCollector(collector))
    }
}
