/*
 * Remembers the last applied channel id, which takes precedence over the radio-reported id until
 * reset clears it.
 */
package com.selsatia.dmr

internal class Cj1AppliedChannelBaseline {
    private var channelId: String? = null

    fun resolve(radioStateChannelId: String?): String? = channelId ?: radioStateChannelId

    fun markApplied(channelId: String) {
        this.channelId = channelId
    }

    fun reset() {
        channelId = null
    }
}
