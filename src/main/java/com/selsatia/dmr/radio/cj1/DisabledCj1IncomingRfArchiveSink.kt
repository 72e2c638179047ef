/*
 * Implements the incoming RF archive sink with no-op callbacks, so receive start, metadata, PCM
 * and end events are all discarded.
 */
package com.selsatia.dmr.radio.cj1

object DisabledCj1IncomingRfArchiveSink : Cj1IncomingRfArchiveSink {
    override fun onReceiveStarted() = Unit

    override fun onReceiveMetadata(sourceId: Int?, targetId: Int?) = Unit

    override fun onReceivePcm(frame: ByteArray) = Unit

    override fun onReceiveEnded() = Unit
}
