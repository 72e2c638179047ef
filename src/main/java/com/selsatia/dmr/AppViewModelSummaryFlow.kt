/*
 * Adapts a flow of nullable DeviceIdentityEntity into a flow of nullable
 * ProvisionedIdentitySummary, where each collect call subscribes to upstream and passes model on
 * to AppViewModelSummaryCollector.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.database.DeviceIdentityEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelSummaryFlow(
    private val upstream: Flow<DeviceIdentityEntity?>,
    private val model: AppViewModel,
) : Flow<ProvisionedIdentitySummary?> {
    override suspend fun collect(
        collector: FlowCollector<ProvisionedIdentitySummary?>,
    ) {
        upstream.collect(AppViewModelSummaryCollector(collector, model))
    }
}
