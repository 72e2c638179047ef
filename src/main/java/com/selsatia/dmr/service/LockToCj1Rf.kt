/*
 * Delegates to the hybrid auto engine's lockToCj1Rf and returns its Result unchanged.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.hybrid.HybridAutoEngine

internal class LockToCj1Rf(private val engine: HybridAutoEngine) {
    suspend operator fun invoke(): Result<Unit> = engine.lockToCj1Rf()
}
