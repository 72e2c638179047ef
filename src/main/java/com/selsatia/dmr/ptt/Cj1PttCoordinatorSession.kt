package com.selsatia.dmr.ptt

import com.selsatia.dmr.engine.api.PttInputSource

/**
 * Maps the public [PttInputSource] values to the coordinator's [PttSource] enum.
 */
internal fun PttInputSource.toCoordinatorSource(): PttSource =
    when (this) {
        // There is no else branch, so every PttInputSource value must map here.
        PttInputSource.TOUCH -> PttSource.TOUCH
        PttInputSource.PHYSICAL -> PttSource.PHYSICAL
        PttInputSource.BLUETOOTH -> PttSource.BLUETOOTH
    }
