package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CommunicationEventLogger(
    private val model: AppViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<CommunicationEvent> {
    override suspend fun emit(value: CommunicationEvent) {
        // CJ1_RF events are never logged here.
        if (value.transport == CommunicationTransport.CJ1_RF) return
        val policy = model.metadataRetentionPolicy.value
        // Skips logging when persistence is suspended, the gate is off, or retention is disabled.
        if (model.localPersistenceSuspended.get() ||
            !model.metadataPersistenceGate.isEnabled() ||
            policy == MetadataRetentionPolicy.DISABLED
        ) {
            return
        }
        val radioEvent = value.toRadioEvent() ?: return
        // Logging failures are swallowed, so collection of later events continues.
        scope.runCatching {
            // For example, 30 days gives now minus 2,592,000 seconds. A null retentionDays passes
            // null.
            val expiresAt = policy.retentionDays?.let { Instant.now().minusSeconds(it * 86_400L) }
            model.repository.log(radioEvent, expiresAt)
        }
    }
}
