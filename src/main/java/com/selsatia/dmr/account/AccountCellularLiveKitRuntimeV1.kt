package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.PttInputSource

/**
 * Each source maps to its own single bit, so several sources can be ORed into one Int.
 */
private fun PttInputSource.bit(): Int =
    when (this) {
        PttInputSource.TOUCH -> 0x0000_0001
        PttInputSource.PHYSICAL -> 0x0000_0002
        PttInputSource.BLUETOOTH -> 0x0000_0004
    }
