/*
 * Stores one radio event locally, then trims stored events; an ended receive with a known source
 * is first annotated with a matching private contact's name.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import java.time.Instant
import java.util.UUID

internal class LogRadioEventWork(
    private val event: RadioEvent,
    private val repository: LocalRadioRepository,
    private val retainAfter: Instant?,
) {
    suspend operator fun invoke() {
        // Falls back to the analyzer sample's source ID when the event itself carries none.
        val sourceId = event.sourceId ?: event.analyzerSample?.sourceId
        val radioEvent = if (event.type == RadioEventType.RX_ENDED && sourceId != null) {
            val localContact = repository.database.contactDao().getByDmrIdAndCallType(
                dmrId = sourceId,
                callType = CallType.PRIVATE,
            )
            // eventId is dropped here; the stored row's ID comes from a fresh UUID at insert.
            event.copy(
                eventId = null,
                resolvedSourceName = localContact?.name,
                sourceWasSaved = localContact != null,
            )
        } else {
            // Other events clear both lookup fields rather than keep values from the incoming
            // event.
            event.copy(
                eventId = null,
                resolvedSourceName = null,
                sourceWasSaved = null,
            )
        }
        repository.database.radioEventDao().insert(
            radioEvent.toEntity(id = UUID.randomUUID().toString()),
        )
        if (retainAfter != null) {
            repository.database.radioEventDao().deleteOlderThan(retainAfter)
        }
        // This count cap applies whether or not an age limit was given.
        repository.database.radioEventDao().pruneToNewest(keep = 2_000)
    }
}
