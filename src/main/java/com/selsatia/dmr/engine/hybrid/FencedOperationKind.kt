/*
 * Names the two kinds that EnginePreparation.Ready can record in operationKind.
 */
package com.selsatia.dmr.engine.hybrid

internal enum class FencedOperationKind {
    CONNECT,
    ACTIVE,
}
