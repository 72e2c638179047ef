/*
 * Holds one last-heard activity row for display, with nullable fields for details that may be
 * absent and defaults of null for relay region and hop count.
 */
package com.selsatia.dmr.feature.lastheard

import com.selsatia.dmr.core.model.CallType
import java.time.Instant

data class LastHeardUiEntry(
    val id: String,
    val timestamp: Instant,
    val sourceRadioId: Int,
    val sourceContactName: String?,
    val callType: CallType?,
    val talkgroupId: Int?,
    val talkgroupName: String?,
    val destinationRadioId: Int?,
    val destinationRadioName: String?,
    val channelId: String?,
    val channelName: String?,
    val transport: LastHeardTransport,
    val slot: Int?,
    val colorCode: Int?,
    val durationMs: Long?,
    val signalDbm: Int?,
    val signalDbmVerified: Boolean,
    val relayRegion: String? = null,
    val hopCount: Int? = null,
) {
    /**
     * Recomputed on each read: true exactly when a contact name is present, so a null name marks
     * an unsaved source.
     */
    val sourceSaved: Boolean get() = sourceContactName != null
}
