/*
 * Exposes codec.parseLiveState as a function turning response bytes into a radio live state.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdRadioLiveState

internal class LiveStateParser(
    private val codec: AccountJsonCodec,
) : (ByteArray) -> LinkdRadioLiveState {
    override fun invoke(bytes: ByteArray): LinkdRadioLiveState = codec.parseLiveState(bytes)
}
