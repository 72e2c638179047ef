package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsIncidentStatus
import com.selsatia.dmr.feature.cellular.OperationsPriority
import com.selsatia.dmr.feature.cellular.OperationsV2Assignment
import com.selsatia.dmr.feature.cellular.OperationsV2AssignmentState
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlan
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlanState
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInStatus
import com.selsatia.dmr.feature.cellular.OperationsV2Incident
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatusRecord
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AccountJsonCodec {
    private val CJ1_SIGNED_CONFIGURATION_KEYS =
        setOf(
            "version",
            "id",
            "keyId",
            "audience",
            "nonce",
            "issuedAt",
            "notBefore",
            "expiresAt",
            "payload",
            "signature"
        )

    /**
     * Checks run in order and the first failure throws, so its AccountProtocolException code is
     * the one reported. The returned envelope keeps both the typed payload and its canonical JSON
     * string.
     */
    private fun parseCj1SignedConfigurationEnvelope(value: JSONObject): Cj1SignedConfigurationEnvelope {
        value.requireExactKeys(CJ1_SIGNED_CONFIGURATION_KEYS)
        val audience = value.requiredBoundedString("audience", 5..255)
        // The audience must be "cj1:" followed by a UUID in its canonical string form.
        val canonicalCjId = audience.removePrefix("cj1:")
        // removePrefix returns the string unchanged when "cj1:" is absent, which the equality test
        // catches. The round trip through UUID.fromString(...).toString() rejects forms that
        // fromString tolerates but that are not canonical, such as uppercase hex or shortened
        // groups like "1-1-1-1-1".
        if (audience == canonicalCjId || runCatching { UUID.fromString(canonicalCjId).toString() }.getOrNull() != canonicalCjId) {
            throw AccountProtocolException("CJ1_CONFIGURATION_AUDIENCE_INVALID")
        }
        val payload =
            value.requiredExactObject(
                "payload",
                setOf(
                    "configVersion",
                    "requestedTransport",
                    "allowAutomaticHandoff",
                    "handoffWhileKeyed",
                    "nearby",
                    "physicalProfile",
                    "bluetooth",
                    "diagnostics"
                )
            )
        val nearby = payload.requiredExactObject("nearby", setOf("enabled", "topology", "maxHopCount"))
        // Only a DIRECT_ONLY topology with a hop count of 1 is accepted. Anything else rejects the
        // whole envelope, not just the nearby settings.
        if (
            nearby.requiredString("topology") != "DIRECT_ONLY" ||
            nearby.requiredInt("maxHopCount", 1..1) != 1
        ) {
            throw AccountProtocolException("CJ1_DIRECT_ONLY_CONTRACT_INVALID")
        }
        val bluetooth = payload.requiredExactObject("bluetooth", setOf("pttEnabled", "audioRoute"))
        val diagnostics =
            payload.requiredExactObject(
                "diagnostics",
                setOf("allowed", "contentCollected", "excluded")
            )
        // A payload that says content is collected is refused outright, regardless of the
        // "allowed" flag.
        if (diagnostics.requiredBoolean("contentCollected")) {
            throw AccountProtocolException("CJ1_DIAGNOSTIC_PRIVACY_CONTRACT_INVALID")
        }
        val diagnosticExclusions = diagnostics.requiredArray("excluded").strings()
        // A repeated entry is rejected even when the set still matches. The set must equal
        // REQUIRED_DIAGNOSTIC_EXCLUSIONS exactly, so one missing or one extra entry both fail.
        if (
            diagnosticExclusions.size != diagnosticExclusions.distinct().size ||
            diagnosticExclusions.toSet() != REQUIRED_DIAGNOSTIC_EXCLUSIONS
        ) {
            throw AccountProtocolException("CJ1_DIAGNOSTIC_PRIVACY_CONTRACT_INVALID")
        }
        val signature = value.requiredBoundedString("signature", 80..96)
        // The length is checked first, then the alphabet is limited to URL-safe base64 without '='
        // padding.
        if (!signature.matches(Regex("[A-Za-z0-9_-]{80,96}"))) {
            throw AccountProtocolException("CJ1_CONFIGURATION_SIGNATURE_INVALID")
        }
        return Cj1SignedConfigurationEnvelope(
            value.requiredInt("version", 1..1),
            value.requiredCanonicalUuid("id"),
            value.requiredBoundedString("keyId", 1..64).also {
                if (!it.matches(Regex("[A-Za-z0-9._-]{1,64}"))) {
                    throw AccountProtocolException("CJ1_CONFIGURATION_KEY_ID_INVALID")
                }
            },
            audience,
            value.requiredBoundedString("nonce", 16..128).also {
                if (!it.matches(Regex("[A-Za-z0-9_-]{16,128}"))) {
                    throw AccountProtocolException("CJ1_CONFIGURATION_NONCE_INVALID")
                }
            },
            parseCanonicalCj1Instant(value.requiredString("issuedAt")),
            parseCanonicalCj1Instant(value.requiredString("notBefore")),
            parseCanonicalCj1Instant(value.requiredString("expiresAt")),
            Cj1SignedConfigurationPayload(
                payload.requiredBoundedString("configVersion", 1..80),
                payload.requiredString("requestedTransport").let { name ->
                    Cj1RequestedTransport.values().find { it.name == name }
                } ?: throw AccountProtocolException("CJ1_REQUESTED_TRANSPORT_INVALID"),
                payload.requiredBoolean("allowAutomaticHandoff"),
                payload.requiredBoolean("handoffWhileKeyed"),
                nearby.requiredBoolean("enabled"),
                payload.requiredString("physicalProfile").let { name ->
                    Cj1PhysicalProfile.values().find { it.name == name }
                } ?: throw AccountProtocolException("CJ1_PHYSICAL_PROFILE_INVALID"),
                bluetooth.requiredBoolean("pttEnabled"),
                bluetooth.requiredString("audioRoute").let { name ->
                    Cj1BluetoothAudioRoute.values().find { it.name == name }
                } ?: throw AccountProtocolException("CJ1_BLUETOOTH_ROUTE_INVALID"),
                diagnostics.requiredBoolean("allowed"),
                diagnosticExclusions.toSet()
            ),
            canonicalizeCj1Json(payload),
            signature
        )
    }

    // Serializes with sorted object keys; only strings, booleans, integral numbers and null are accepted.
    private fun canonicalizeCj1Json(value: Any?): String =
        when (value) {
            // Both Kotlin null and JSONObject.NULL come out as the literal null. Sorting object
            // keys makes the output independent of the key order in the input. Rejecting
            // floating-point numbers means a value like 1.0 can never be written differently from
            // 1.
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(
                prefix = "{",
                postfix = "}",
                separator = ","
            ) { key ->
                JSONObject.quote(key) + ":" + canonicalizeCj1Json(value.get(key))
            }
            is JSONArray -> (0 until value.length()).joinToString(
                prefix = "[",
                postfix = "]",
                separator = ","
            ) { index -> canonicalizeCj1Json(value.get(index)) }
            is String -> JSONObject.quote(value)
            is Boolean -> value.toString()
            is Int, is Long, is Short, is Byte -> value.toString()
            else -> throw AccountProtocolException("CJ1_CONFIGURATION_PAYLOAD_INVALID")
        }

    private fun parseCanonicalCj1Instant(value: String): Instant {
        // Requires exactly three fractional digits and a literal Z. A timestamp with no fraction,
        // with six digits, or with a numeric offset is rejected here even if parseInstant could
        // read it.
        if (!value.matches(Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z"))) {
            throw AccountProtocolException("CJ1_CONFIGURATION_TIMESTAMP_INVALID")
        }
        return parseInstant(value)
    }

    private fun parseProfessionalOperationsV2Incident(value: JSONObject): OperationsV2Incident {
        value.requireExactKeys(setOf("id", "propertyId", "state", "priority", "assignments"))
        return OperationsV2Incident(
            value.requiredCanonicalUuid("id"),
            value.requiredCanonicalUuid("propertyId"),
            value.requiredString("state").let { name -> OperationsIncidentStatus.values().find { it.name == name } ?: throw AccountProtocolException("OPERATIONS_V2_INCIDENT_STATE_INVALID") },
            parseOperationsV2Priority(value.requiredString("priority")),
            value.requiredArray("assignments").objects().map { parseProfessionalOperationsV2AssignmentObject(it) }
        )
    }

    private fun parseProfessionalOperationsV2AssignmentObject(assignment: JSONObject): OperationsV2Assignment {
        assignment.requireExactKeys(setOf("id", "userId", "state", "assignedAt", "releasedAt"))
        // assignedAt is reparsed and re-rendered through Instant.toString(), so the stored string
        // is the normalized form, not the raw text.
        return OperationsV2Assignment(assignment.requiredCanonicalUuid("id"), assignment.requiredCanonicalUuid("userId"), assignment.requiredString("state").let { n -> OperationsV2AssignmentState.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_ASSIGNMENT_STATE_INVALID") }, parseInstant(assignment.requiredString("assignedAt")).toString(), assignment.optionalInstant("releasedAt")?.toString())
    }

    /**
     * Accepts both the short code and the full name, so "P1" and "EMERGENCY" map to the same
     * priority. Lowercase forms are rejected.
     */
    private fun parseOperationsV2Priority(value: String): OperationsPriority = when (value) { "P1", "EMERGENCY" -> OperationsPriority.EMERGENCY; "P2", "URGENT" -> OperationsPriority.URGENT; "P3", "IMPORTANT" -> OperationsPriority.IMPORTANT; "P4", "ROUTINE" -> OperationsPriority.ROUTINE; else -> throw AccountProtocolException("OPERATIONS_V2_INCIDENT_PRIORITY_INVALID") }

    private fun parseProfessionalOperationsV2UnitStatus(value: JSONObject): OperationsV2UnitStatusRecord {
        value.requireExactKeys(setOf("propertyId", "userId", "status", "reportedAt", "staleAt", "staleAfterSeconds"))
        return OperationsV2UnitStatusRecord(
            value.requiredCanonicalUuid("propertyId"),
            value.requiredCanonicalUuid("userId"),
            value.requiredString("status").let { n -> OperationsV2UnitStatus.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_UNIT_STATUS_INVALID") },
            value.optionalInstant("reportedAt")?.toString(),
            value.optionalInstant("staleAt")?.toString(),
            value.requiredInt("staleAfterSeconds", 1..86_400)
        )
    }

    private fun parseProfessionalOperationsV2PlanObject(value: JSONObject): OperationsV2CheckInPlan {
        value.requireExactKeys(setOf("id", "propertyId", "userId", "state", "intervalSeconds", "graceSeconds", "lastManualCheckInAt", "status", "nextDueAt", "overdueAt", "startedAt", "stoppedAt"))
        return OperationsV2CheckInPlan(
            value.requiredCanonicalUuid("id"),
            value.requiredCanonicalUuid("propertyId"),
            value.requiredCanonicalUuid("userId"),
            value.requiredString("state").let { n -> OperationsV2CheckInPlanState.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_CHECK_IN_STATE_INVALID") },
            value.requiredInt("intervalSeconds", 60..86_400),
            value.requiredInt("graceSeconds", 0..3_600),
            value.optionalInstant("lastManualCheckInAt")?.toString(),
            value.requiredString("status").let { n -> OperationsV2CheckInStatus.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_CHECK_IN_STATUS_INVALID") },
            value.optionalInstant("nextDueAt")?.toString(),
            value.optionalInstant("overdueAt")?.toString(),
            parseInstant(value.requiredString("startedAt")).toString(),
            value.optionalInstant("stoppedAt")?.toString()
        )
    }
}
