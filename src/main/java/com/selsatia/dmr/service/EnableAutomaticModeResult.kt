/*
 * Wraps the hybrid engine's switch to automatic mode, returning its Result to callers unchanged.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.hybrid.HybridAutoEngine

internal suspend fun HybridAutoEngine.enableAutomaticModeResult(): Result<Unit> =
    enableAutomaticMode()
