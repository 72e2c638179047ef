/*
 * Maps each stored device identity from upstream into a ProvisionedIdentitySummary, and emits null
 * when there is no entity or its role cannot be read.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.database.DeviceIdentityEntity
import com.selsatia.dmr.core.identity.DeviceRole
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelSummaryCollector(
    private val collector: FlowCollector<ProvisionedIdentitySummary?>,
    private val model: AppViewModel,
) : FlowCollector<DeviceIdentityEntity?> {
    /**
     * DeviceRole.valueOf needs an exact, case-sensitive constant name, and any other string
     * throws, which runCatching turns into null.
     */
    override suspend fun emit(value: DeviceIdentityEntity?) {
        // An entity whose stored role is not a known DeviceRole yields no summary.
        val summary = value?.let { entity ->
            runCatching { DeviceRole.valueOf(entity.role) }.getOrNull()?.let { role ->
                ProvisionedIdentitySummary(
                    entity.radioId,
                    entity.alias,
                    role,
                    entity.authorizedTalkgroupIds.size,
                    entity.expiresAt,
                    entity.revoked,
                )
            }
        }
        // Null is emitted as well, so downstream also sees when no identity is present.
        collector.emit(summary)
    }
}
