package com.selsatia.dmr.account

/**
 * Maps response bytes to a presence lease by delegating to the codec's parsePresence.
 */
private class PresenceLeaseParser(private val codec: AccountJsonCodec) : (ByteArray) -> AccountPresenceLease {
    override fun invoke(body: ByteArray): AccountPresenceLease = codec.parsePresence(body)
}
