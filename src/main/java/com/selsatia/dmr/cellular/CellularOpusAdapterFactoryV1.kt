package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularNarrowbandOpusAdapter

interface CellularOpusAdapterFactoryV1 {
    /**
     * Opening can fail. On success the caller owns the codec and must close it.
     */
    fun open(): Result<CellularNarrowbandOpusAdapter>
}
