/*
 * Disconnects a Ready preparation's engine; any other variant throws ClassCastException.
 */
package com.selsatia.dmr.engine.hybrid

internal suspend fun disconnectReadyEngine(target: EnginePreparation): Result<Unit> {
    return (target as EnginePreparation.Ready).engine.disconnect()
}
