package com.selsatia.dmr.radio.cj1

/**
 * Receiver for incoming RF transmissions: start, PCM frames, metadata and end.
 */
interface Cj1IncomingRfArchiveSink {
    /** Start of an incoming RF transmission. */
    fun onReceiveStarted()

    /** Raw PCM frame of the incoming transmission. */
    fun onReceivePcm(frame: ByteArray)

    /** Source and target ids of the incoming transmission, if known. */
    fun onReceiveMetadata(sourceId: Int?, targetId: Int?) = Unit

    /** End of the incoming RF transmission. */
    fun onReceiveEnded()
}
