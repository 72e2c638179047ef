package com.selsatia.dmr.cellular

interface CellularOpusAdapterFactoryV1 {
    /**
     * Opening can fail. On success the codec comes paired with a String.
     */
    fun open(): Result<Pair<CellularAmbe2CallCodecV1, String>>
}
