package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.PttGrant

/**
 * Preparation either returns a finished grant or failure at once, or yields an attempt that still
 * has to start.
 */
internal sealed interface PttPreparation {
    data class Immediate(val result: Result<PttGrant>) : PttPreparation
    data class Start(val attempt: PttAttempt) : PttPreparation
}
