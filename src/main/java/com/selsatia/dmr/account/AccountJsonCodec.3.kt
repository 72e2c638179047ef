package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2Assignment
import com.selsatia.dmr.feature.cellular.OperationsV2AssignmentCandidate
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlan
import com.selsatia.dmr.feature.cellular.OperationsV2Permissions
import com.selsatia.dmr.feature.cellular.OperationsV2Snapshot
import com.selsatia.dmr.feature.cellular.OperationsV2TimelineEvent
import com.selsatia.dmr.feature.cellular.OperationsV2TimelineEventType
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatusRecord
import org.json.JSONObject

// Parses the professional operations v2 and CJ1 response payloads into their
// models, checking exact key sets, enum values, UUIDs and duplicates along the way.
object AccountJsonCodec {
    /**
     * Each object level is checked against an exact key set, so an added or missing key fails the
     * parse. Adding a field on the server needs a matching change here.
     */
    fun parseProfessionalOperationsV2Snapshot(response: ByteArray): OperationsV2Snapshot {
        val value = professionalOperationsV2DataObject(response, setOf("snapshot"))
            .requiredExactObject(
                "snapshot",
                setOf(
                    "organizationId",
                    "generatedAt",
                    "currentUserId",
                    "permissions",
                    "eligiblePropertyIds",
                    "incidents",
                    "accountability",
                    "checkInPlans",
                    "assignmentCandidates",
                ),
            )
        val permissions = value.requiredExactObject(
            "permissions",
            setOf("canAssign", "canManageFleet", "canExportReports", "canManageOwnCheckIns"),
        )
        val organizationId = value.requiredCanonicalUuid("organizationId")
        // The timestamp is parsed and re-rendered with toString. The model therefore stores the
        // parsed instant's text form, not the server's raw string.
        val generatedAt = parseInstant(value.requiredString("generatedAt")).toString()
        val currentUserId = value.requiredCanonicalUuid("currentUserId")
        val capabilities = OperationsV2Permissions(
            canAssign = permissions.requiredBoolean("canAssign"),
            canManageOwnCheckIns = permissions.requiredBoolean("canManageOwnCheckIns"),
        )
        // Ids are canonicalized before the duplicate check, so the comparison runs on the
        // canonical forms.
        val eligiblePropertyIds = value.requiredArray("eligiblePropertyIds")
            .strings()
            .map(::canonicalUuidForRequest)
        // A repeated property id fails the whole snapshot instead of being collapsed.
        if (eligiblePropertyIds.size != eligiblePropertyIds.toSet().size) {
            throw AccountProtocolException("OPERATIONS_V2_ELIGIBLE_PROPERTIES_INVALID")
        }
        val incidents = value.requiredArray("incidents").objects().map {
            parseProfessionalOperationsV2Incident(it)
        }
        val accountability = value.requiredArray("accountability").objects().map {
            parseProfessionalOperationsV2UnitStatus(it)
        }
        val plans = value.requiredArray("checkInPlans").objects().map {
            parseProfessionalOperationsV2PlanObject(it)
        }
        val candidates = value.requiredArray("assignmentCandidates").objects().map {
            it.requireExactKeys(setOf("incidentId", "propertyId", "userId"))
            OperationsV2AssignmentCandidate(
                incidentId = it.requiredCanonicalUuid("incidentId"),
                propertyId = it.requiredCanonicalUuid("propertyId"),
                userId = it.requiredCanonicalUuid("userId"),
            )
        }
        // Uniqueness covers the whole (incidentId, propertyId, userId) triple. The same user may
        // still appear for different incidents or properties.
        if (candidates.size != candidates.distinctBy { Triple(it.incidentId, it.propertyId, it.userId) }.size) {
            throw AccountProtocolException("OPERATIONS_V2_ASSIGNMENT_CANDIDATES_INVALID")
        }
        return OperationsV2Snapshot(
            organizationId = organizationId,
            generatedAt = generatedAt,
            currentUserId = currentUserId,
            capabilities = capabilities,
            eligiblePropertyIds = eligiblePropertyIds,
            incidents = incidents,
            accountability = accountability,
            checkInPlans = plans,
            assignmentCandidates = candidates,
        )
    }

    fun parseProfessionalOperationsV2Status(response: ByteArray): OperationsV2UnitStatusRecord {
        val value = professionalOperationsV2DataObject(response, setOf("status")).requiredExactObject(
            "status",
            setOf("propertyId", "userId", "status", "reportedAt", "staleAt", "staleAfterSeconds"),
        )
        return parseProfessionalOperationsV2UnitStatus(value)
    }

    fun parseProfessionalOperationsV2Timeline(response: ByteArray): List<OperationsV2TimelineEvent> =
        professionalOperationsV2DataObject(response, setOf("timeline")).requiredArray("timeline").objects().map {
            it.requireExactKeys(
                setOf("id", "eventType", "assignmentId", "actorUserId", "subjectUserId", "createdAt"),
            )
            OperationsV2TimelineEvent(
                id = it.requiredCanonicalUuid("id"),
                eventType = it.requiredString("eventType").let { name ->
                    OperationsV2TimelineEventType.values().firstOrNull { type -> type.name == name }
                } ?: throw AccountProtocolException("OPERATIONS_V2_TIMELINE_TYPE_INVALID"),
                assignmentId = it.requiredCanonicalUuid("assignmentId"),
                actorUserId = it.requiredCanonicalUuid("actorUserId"),
                subjectUserId = it.requiredCanonicalUuid("subjectUserId"),
                createdAt = parseInstant(it.requiredString("createdAt")).toString(),
            )
        }

    /**
     * The plan object's key set is checked here. The snapshot's checkInPlans entries go straight
     * to parseProfessionalOperationsV2PlanObject.
     */
    fun parseProfessionalOperationsV2Plan(response: ByteArray): OperationsV2CheckInPlan {
        val value = professionalOperationsV2DataObject(response, setOf("plan")).requiredExactObject(
            "plan",
            setOf(
                "id",
                "propertyId",
                "userId",
                "state",
                "intervalSeconds",
                "graceSeconds",
                "lastManualCheckInAt",
                "status",
                "nextDueAt",
                "overdueAt",
                "startedAt",
                "stoppedAt",
            ),
        )
        return parseProfessionalOperationsV2PlanObject(value)
    }

    /**
     * Only the assignment key set is enforced here. Field parsing is done by
     * parseProfessionalOperationsV2AssignmentObject.
     */
    fun parseProfessionalOperationsV2Assignment(response: ByteArray): OperationsV2Assignment {
        val value = professionalOperationsV2DataObject(response, setOf("assignment")).requiredExactObject(
            "assignment",
            setOf("id", "userId", "state", "assignedAt", "releasedAt"),
        )
        return parseProfessionalOperationsV2AssignmentObject(value)
    }

    fun parseCj1FeatureSnapshot(response: ByteArray): Cj1FeatureSnapshot {
        val value = strictDataObject(response, setOf("snapshot")).requiredExactObject(
            "snapshot",
            setOf("organizationId", "deviceId", "generatedAt", "safety", "states", "pendingSignedConfigurations"),
        )
        val safety = value.requiredExactObject(
            "safety",
            setOf(
                "handoffWhileKeyed",
                "nearbyTopology",
                "nearbyMaxHopCount",
                "diagnosticsContentCollected",
            ),
        )
        val states = value.requiredArray("states").objects().map { parseCj1FeatureState(it) }
        val envelopes = value.requiredArray("pendingSignedConfigurations").objects()
            .map { parseCj1SignedConfigurationEnvelope(it) }
        // Duplicates are rejected rather than dropped. States are unique by deviceId and envelopes
        // by id, so one repeated entry fails the whole snapshot.
        if (states.size != states.distinctBy { it.deviceId }.size ||
            envelopes.size != envelopes.distinctBy { it.id }.size
        ) {
            throw AccountProtocolException("CJ1_FEATURE_SNAPSHOT_DUPLICATE")
        }
        // deviceId is optional. When it is present, every state must belong to that device, so
        // together with the duplicate check above the snapshot can hold at most one state.
        val deviceId = value.optionalCanonicalUuid("deviceId")
        if (deviceId != null && states.any { it.deviceId != deviceId }) {
            throw AccountProtocolException("CJ1_FEATURE_SNAPSHOT_SCOPE_INVALID")
        }
        // nearbyMaxHopCount is read with the range 1..1, so only the value 1 is accepted.
        // nearbyTopology here is kept as any string, unlike the per-state check.
        return Cj1FeatureSnapshot(
            organizationId = value.requiredCanonicalUuid("organizationId"),
            deviceId = deviceId,
            generatedAt = parseInstant(value.requiredString("generatedAt")),
            safety = Cj1FeatureSafetyContract(
                handoffWhileKeyed = safety.requiredBoolean("handoffWhileKeyed"),
                nearbyTopology = safety.requiredString("nearbyTopology"),
                nearbyMaxHopCount = safety.requiredInt("nearbyMaxHopCount", 1..1),
                diagnosticsContentCollected = safety.requiredBoolean("diagnosticsContentCollected"),
            ),
            states = states,
            pendingSignedConfigurations = envelopes,
        )
    }

    fun parseCj1FeatureStateResponse(response: ByteArray): Cj1FeatureState =
        parseCj1FeatureState(strictDataObject(response, setOf("state")).requiredExactObject("state", CJ1_FEATURE_STATE_KEYS))

    fun parseCj1ConfigurationReceipt(response: ByteArray): Cj1ConfigurationReceipt {
        val receipt = strictDataObject(response, setOf("receipt")).requiredExactObject(
            "receipt",
            setOf("envelopeId", "outcome", "appliedConfigVersion"),
        )
        return Cj1ConfigurationReceipt(
            envelopeId = receipt.requiredCanonicalUuid("envelopeId"),
            outcome = receipt.requiredString("outcome").let { name ->
                Cj1ConfigurationReceiptOutcome.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_CONFIGURATION_RECEIPT_OUTCOME_INVALID"),
            appliedConfigVersion = receipt.optionalString("appliedConfigVersion")?.also {
                // Same version rule as the per-state configVersion. A missing appliedConfigVersion
                // becomes null, but a present value that breaks the pattern fails the receipt.
                if (!Regex("[A-Za-z0-9._-]{1,80}").matches(it)) throw AccountProtocolException("CJ1_CONFIG_VERSION_INVALID")
            },
        )
    }

    fun parseCj1DiagnosticReceipt(response: ByteArray): Cj1DiagnosticReceipt {
        val receipt = strictDataObject(response, setOf("diagnostic")).requiredExactObject(
            "diagnostic",
            setOf("id", "acceptedAt", "privacy"),
        )
        val privacy = receipt.requiredExactObject(
            "privacy",
            setOf("contentStored", "locationStored", "credentialsStored", "keysStored"),
        )
        // The receipt is accepted only when all four flags are false. The short-circuiting || may
        // skip the later reads, but the exact-key check above has already required all four keys.
        if (privacy.requiredBoolean("contentStored") || privacy.requiredBoolean("locationStored") ||
            privacy.requiredBoolean("credentialsStored") || privacy.requiredBoolean("keysStored")
        ) {
            throw AccountProtocolException("CJ1_DIAGNOSTIC_PRIVACY_CONTRACT_INVALID")
        }
        return Cj1DiagnosticReceipt(
            diagnosticId = receipt.requiredCanonicalUuid("id"),
            acceptedAt = parseInstant(receipt.requiredString("acceptedAt")),
        )
    }

    private fun parseCj1FeatureState(value: JSONObject): Cj1FeatureState {
        // This key check is needed for the snapshot path, where states arrive straight from the
        // array. parseCj1FeatureStateResponse has already checked the same key set.
        value.requireExactKeys(CJ1_FEATURE_STATE_KEYS)
        // Each state must report topology exactly "DIRECT_ONLY" and a hop count of 1. Any other
        // pair rejects the state and, via the snapshot, the whole payload.
        if (value.requiredString("nearbyTopology") != "DIRECT_ONLY" || value.requiredInt("nearbyHopCount", 1..1) != 1) {
            throw AccountProtocolException("CJ1_DIRECT_ONLY_CONTRACT_INVALID")
        }
        // Enum fields match the wire string to a constant name exactly and case-sensitively.
        // nearbyQueuedCount must fall in 0..500 and reconnectCount in 0..10_000.
        return Cj1FeatureState(
            deviceId = value.requiredCanonicalUuid("deviceId"),
            organizationId = value.requiredCanonicalUuid("organizationId"),
            propertyId = value.requiredCanonicalUuid("propertyId"),
            requestedTransport = value.requiredString("requestedTransport").let { name ->
                Cj1RequestedTransport.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_REQUESTED_TRANSPORT_INVALID"),
            observedTransport = value.requiredString("observedTransport").let { name ->
                Cj1ObservedTransport.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_OBSERVED_TRANSPORT_INVALID"),
            handoffReason = value.requiredString("handoffReason").let { name ->
                Cj1HandoffReason.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_HANDOFF_REASON_INVALID"),
            isKeyed = value.requiredBoolean("isKeyed"),
            nearbyQueuedCount = value.requiredInt("nearbyQueuedCount", 0..500),
            physicalProfile = value.requiredString("physicalProfile").let { name ->
                Cj1PhysicalProfile.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_PHYSICAL_PROFILE_INVALID"),
            bluetoothAudioRoute = value.requiredString("bluetoothAudioRoute").let { name ->
                Cj1BluetoothAudioRoute.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_BLUETOOTH_ROUTE_INVALID"),
            bluetoothPttEnabled = value.requiredBoolean("bluetoothPttEnabled"),
            bluetoothConnected = value.requiredBoolean("bluetoothConnected"),
            thermalState = value.requiredString("thermalState").let { name ->
                Cj1ThermalState.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_THERMAL_STATE_INVALID"),
            reconnectCount = value.requiredInt("reconnectCount", 0..10_000),
            configVersion = value.optionalString("configVersion")?.also {
                // configVersion may be absent, which gives null. A value that is present must be 1
                // to 80 characters of letters, digits, '.', '_' or '-'. For example "v1.2_rc-3"
                // passes, while an empty string or one with a space fails.
                if (!Regex("[A-Za-z0-9._-]{1,80}").matches(it)) throw AccountProtocolException("CJ1_CONFIG_VERSION_INVALID")
            },
            reportedAt = parseInstant(value.requiredString("reportedAt")),
        )
    }
}
