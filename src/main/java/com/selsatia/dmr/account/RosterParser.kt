/*
 * Exposes codec.parseRoster as a function turning response bytes into a radio roster snapshot.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdRadioRosterSnapshot

internal class RosterParser(
    private val codec: AccountJsonCodec,
) : (ByteArray) -> LinkdRadioRosterSnapshot {
    override fun invoke(bytes: ByteArray): LinkdRadioRosterSnapshot = codec.parseRoster(bytes)
}
