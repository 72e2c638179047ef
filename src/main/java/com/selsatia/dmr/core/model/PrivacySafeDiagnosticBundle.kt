/*
 * Carries one versioned diagnostic capture: module, transport, thermal and reconnect snapshots,
 * dropped-frame and transport-change counters, plus string metadata.
 */
package com.selsatia.dmr.core.model

data class PrivacySafeDiagnosticBundle(
    val schemaVersion: Int,
    val capturedAtMs: Long,
    val module: DiagnosticModuleSnapshot,
    val transport: DiagnosticTransportSnapshot,
    val thermal: DiagnosticThermalSnapshot,
    val reconnect: DiagnosticReconnectState,
    val droppedFrameCount: Long,
    val transportChangeCount: Int,
    val metadata: Map<String, String>,
)
