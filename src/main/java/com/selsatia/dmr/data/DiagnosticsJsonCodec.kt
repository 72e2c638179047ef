/*
 * Serializes radio diagnostics, optional local assistant findings and optional integrated
 * transport status into one indented JSON export. encode writes a fixed header of format flags,
 * then copies each reading, writing absent values as JSONObject.NULL, dropping non-finite numbers
 * and passing code-like strings through sanitizedDiagnosticCode or sanitizedRegion. Every argument
 * is nullable or defaulted, so a call with null diagnostics still yields a document in which most
 * reading keys hold null. The identity block reports only whether a serial number exists, never
 * its value.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.DiagnosticsAssistanceReport
import com.selsatia.dmr.core.model.IntegratedTransportDiagnostics
import com.selsatia.dmr.core.model.RadioDiagnostics
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so encode depends only on its arguments, apart from the Instant.now() default
 * for exportedAt.
 */
object DiagnosticsJsonCodec {
    /**
     * Callers that save or share the string from encode can use these values, since that string is
     * JSON text.
     */
    const val MIME_TYPE = "application/json"
    const val FILE_EXTENSION = ".json"

    /**
     * Absent values become JSONObject.NULL rather than Kotlin null because org.json's put drops
     * the key when given null, and this keeps every key present in the output. Doubles are
     * filtered with isFinite because org.json rejects NaN and infinite numbers. When
     * rssiDbmVerified is not true, including when diagnostics is null, the reading is stored under
     * signalRaw and no rssiDbm key is written; a verified -87 appears as rssiDbm: -87. In the
     * identity block, manufacturer and model are written directly. moduleFirmware and
     * protocolVersion fall back to NULL. toString(2) indents each nested level by two spaces.
     */
    fun encode(
        diagnostics: RadioDiagnostics?,
        assistance: DiagnosticsAssistanceReport? = null,
        integratedTransports: IntegratedTransportDiagnostics? = null,
        exportedAt: Instant = Instant.now(),
    ): String =
        JSONObject()
            .put("schemaVersion", 4)
            .put("format", "linkd-dmr-sanitized-diagnostics")
            .put("project", "Project CJ-1 Link'd DMR")
            .put("exportedAt", exportedAt.toString())
            .put("containsPrivacyKeys", false)
            .put("containsCommandPayloads", false)
            .put("containsDeviceSerialNumber", false)
            .put(
                "identity",
                diagnostics?.identity?.let { identity ->
                    JSONObject()
                        .put("manufacturer", identity.manufacturer)
                        .put("model", identity.model)
                        .put("moduleFirmware", identity.moduleFirmware ?: JSONObject.NULL)
                        .put("protocolVersion", identity.protocolVersion ?: JSONObject.NULL)
                        .put("serialNumberPresent", !identity.serialNumber.isNullOrBlank())
                } ?: JSONObject.NULL,
            )
            .put("transportPath", diagnostics?.transportPath ?: JSONObject.NULL)
            .put("baudRate", diagnostics?.baudRate ?: JSONObject.NULL)
            .put("appTransmitActive", diagnostics?.pttPressed ?: JSONObject.NULL)
            .put("rxActive", diagnostics?.rxActive ?: JSONObject.NULL)
            .put("txActive", diagnostics?.txActive ?: JSONObject.NULL)
            // Unverified readings are exported as a raw signal value rather than dBm.
            .put(
                if (diagnostics?.rssiDbmVerified == true) "rssiDbm" else "signalRaw",
                diagnostics?.rssiDbm ?: JSONObject.NULL,
            )
            .put("rssiDbmVerified", diagnostics?.rssiDbmVerified ?: false)
            .put("berPercent", diagnostics?.berPercent?.takeIf { it.isFinite() } ?: JSONObject.NULL)
            .put("batteryPercent", diagnostics?.batteryPercent ?: JSONObject.NULL)
            .put("temperatureCelsius", diagnostics?.temperatureCelsius?.takeIf { it.isFinite() } ?: JSONObject.NULL)
            .put("lastErrorCode", diagnostics?.lastError?.code?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL)
            .put("lastCommandLatencyMs", diagnostics?.lastCommandLatencyMs ?: JSONObject.NULL)
            .put("privacyCommandSupported", diagnostics?.privacyCommandSupported ?: JSONObject.NULL)
            .put("privacyKeyIdSupported", diagnostics?.privacyKeyIdSupported ?: JSONObject.NULL)
            .put("privacyAlgorithm", diagnostics?.privacyAlgorithm?.name ?: JSONObject.NULL)
            .put("lastPrivacyWriteSucceeded", diagnostics?.lastPrivacyWriteSucceeded ?: JSONObject.NULL)
            .put("localAssistantEnabled", assistance != null)
            .put(
                "localAssistantFindings",
                JSONArray().apply {
                    // Each finding becomes an object holding its code, severity name, title,
                    // explanation and recommendation. A null report leaves this array empty but
                    // still present. localAssistantEnabled is true for any non-null report, even
                    // one with no findings.
                    assistance?.findings?.forEach { finding ->
                        put(
                            JSONObject()
                                .put("code", finding.code)
                                .put("severity", finding.severity.name)
                                .put("title", finding.title)
                                .put("explanation", finding.explanation)
                                .put("recommendation", finding.recommendation),
                        )
                    }
                },
            )
            .put(
                "integratedTransports",
                integratedTransports?.let { transports ->
                    JSONObject()
                        .put("selectedEngine", sanitizedDiagnosticCode(transports.selectedEngine))
                        .put("automaticMode", sanitizedDiagnosticCode(transports.automaticMode))
                        .put("automaticGate", sanitizedDiagnosticCode(transports.automaticGate))
                        .put("cellularGate", sanitizedDiagnosticCode(transports.cellularGate))
                        .put("cellularConnection", sanitizedDiagnosticCode(transports.cellularConnection))
                        .put(
                            "cellularRelayRegion",
                            transports.cellularRelayRegion?.let(::sanitizedRegion) ?: JSONObject.NULL,
                        )
                        .put("cellularRttMs", transports.cellularRttMs ?: JSONObject.NULL)
                        .put("cellularJitterMs", transports.cellularJitterMs ?: JSONObject.NULL)
                        .put("cellularPacketLossPercent", transports.cellularPacketLossPercent ?: JSONObject.NULL)
                        .put(
                            "cellularScanPhase",
                            transports.cellularScanPhase?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "cellularScanDiagnosticCode",
                            transports.cellularScanDiagnosticCode?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "cellularEmergencyPhase",
                            transports.cellularEmergencyPhase?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "cellularEmergencyDiagnosticCode",
                            transports.cellularEmergencyDiagnosticCode
                                ?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put("meshConnection", sanitizedDiagnosticCode(transports.meshConnection))
                        .put("offlineDirectGate", sanitizedDiagnosticCode(transports.offlineDirectGate))
                        .put("offlineMeshGate", sanitizedDiagnosticCode(transports.offlineMeshGate))
                        .put("fieldRelayGate", sanitizedDiagnosticCode(transports.fieldRelayGate))
                        .put("gatewayGate", sanitizedDiagnosticCode(transports.gatewayGate))
                        .put("meshFloorController", sanitizedDiagnosticCode(transports.meshFloorController))
                        .put("authenticatedMeshNeighbors", transports.authenticatedMeshNeighbors)
                        .put("meshRouteHopCount", transports.meshRouteHopCount ?: JSONObject.NULL)
                        .put("meshBackupPathCount", transports.meshBackupPathCount ?: JSONObject.NULL)
                        .put("meshGatewayPresent", transports.meshGatewayPresent)
                        .put(
                            "meshCoordinationPhase",
                            transports.meshCoordinationPhase?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "meshRequestedMode",
                            transports.meshRequestedMode?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "meshRequestedRole",
                            transports.meshRequestedRole?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "meshSelectedMode",
                            transports.meshSelectedMode?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "meshSelectedRole",
                            transports.meshSelectedRole?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "meshCoordinationDiagnosticCode",
                            transports.meshCoordinationDiagnosticCode?.let(::sanitizedDiagnosticCode)
                                ?: JSONObject.NULL,
                        )
                        .put("meshStoreAndForwardAvailable", transports.meshStoreAndForwardAvailable)
                        .put(
                            "hybridDiagnosticCode",
                            transports.hybridDiagnosticCode?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "cellularDiagnosticCode",
                            transports.cellularDiagnosticCode?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                        .put(
                            "meshDiagnosticCode",
                            transports.meshDiagnosticCode?.let(::sanitizedDiagnosticCode) ?: JSONObject.NULL,
                        )
                } ?: JSONObject.NULL,
            )
            .put(
                "evidenceNotice",
                "Local assistant findings use fixed thresholds. This software export does not prove CJ-1 RF, audio, PTT, or privacy interoperability.",
            )
            .toString(2)

    /**
     * This applies the same rule as DiagnosticSnapshotSanitizer.sanitizeErrorCode. The whole value
     * must be 1 to 48 of the allowed characters, and it is then uppercased with Locale.ROOT.
     * Example: "scan_wait" becomes "SCAN_WAIT", while "no signal" contains a space and becomes
     * "UNRECOGNIZED". Non-null transport strings always pass through here, so each one ends up as
     * an uppercase code or UNRECOGNIZED. Nullable ones that are null become JSONObject.NULL
     * instead. Counts, timings and booleans in the transport block are copied as they are. The
     * pattern is compiled again on every call.
     */
    private fun sanitizedDiagnosticCode(value: String): String =
        value.takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,48}")) }
            ?.uppercase(Locale.ROOT)
            ?: "UNRECOGNIZED"

    /**
     * Unlike codes, regions are trimmed before matching, keep their case and may be up to 64
     * characters long. Example: " eu-west-1 " becomes "eu-west-1", while "eu west" contains an
     * inner space and becomes "UNRECOGNIZED".
     */
    private fun sanitizedRegion(value: String): String =
        value.trim().takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,64}")) }
            ?: "UNRECOGNIZED"
}
