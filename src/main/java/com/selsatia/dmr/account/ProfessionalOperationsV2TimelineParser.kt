package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2TimelineEvent

/**
 * Turns response bytes into a list of OperationsV2 timeline events by delegating to
 * parseProfessionalOperationsV2Timeline, so the list is whatever the codec builds.
 */
private class ProfessionalOperationsV2TimelineParser(private val codec: AccountJsonCodec) : (ByteArray) -> List<OperationsV2TimelineEvent> {
    override fun invoke(body: ByteArray): List<OperationsV2TimelineEvent> = codec.parseProfessionalOperationsV2Timeline(body)
}
