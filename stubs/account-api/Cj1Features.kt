// Part of the account API stand-in (AccountApiStandIn): CJ-1 feature controls of a business
// organization's devices. Each member's device gets one signed configuration from the organization
// (signed with this server's own Ed25519 key, which no app trusts), pending until the device sends
// its receipt: APPLIED with the configuration's version or REJECTED without one; the same receipt
// again is answered alike, another is refused. A device reports its own state and privacy-safe
// diagnostics, only for itself and for a site where its user has a role; diagnostics carry only the
// fields the privacy contract lists.
package accountapi

import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Cj1Features(private val api: AccountApiStandIn) {
    class Envelope(val id: String, val organization: Business.Organization, val device: Accounts.Device, val json: JSONObject) {
        var receipt: JSONObject? = null
    }

    private val signingKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
    private val envelopes = mutableListOf<Envelope>()
    private val states = HashMap<Pair<Business.Organization, Accounts.Device>, JSONObject>()
    val diagnostics = mutableListOf<JSONObject>()

    init {
        api.route("GET", "/api/v2/cj1/features/snapshot") { call ->
            val id = call.query["organizationId"] ?: Call.invalid("organizationId", "Name the organization.")
            Call.requireUuid(id, "organizationId")
            val organization = api.business.organization(id, call.user)
            val device = call.session.device
            if (envelopes.none { it.organization == organization && it.device == device }) envelopes += issue(organization, device)
            JSONObject().put("snapshot", JSONObject()
                .put("organizationId", organization.id).put("deviceId", device.id).put("generatedAt", AccountApiStandIn.now().toString())
                .put("safety", JSONObject().put("handoffWhileKeyed", false).put("nearbyTopology", "DIRECT_ONLY")
                    .put("nearbyMaxHopCount", 1).put("diagnosticsContentCollected", false))
                .put("states", JSONArray(listOfNotNull(states[organization to device])))
                .put("pendingSignedConfigurations", JSONArray(envelopes.filter { it.organization == organization && it.device == device && it.receipt == null }.map { it.json })))
        }
        api.route("POST", "/api/v2/cj1/features/state") { call ->
            val organization = ownScope(call)
            if (call.string("nearbyTopology", 1..20) != "DIRECT_ONLY" || call.int("nearbyHopCount", 1..1) != 1) {
                Call.invalid("nearbyTopology", "Nearby is direct only.")
            }
            val state = JSONObject()
            for (name in listOf("organizationId", "propertyId", "deviceId", "requestedTransport", "observedTransport", "handoffReason",
                "nearbyTopology", "physicalProfile", "bluetoothAudioRoute", "thermalState", "reportedAt")) state.put(name, call.string(name, 1..80))
            for (name in listOf("isKeyed", "bluetoothPttEnabled", "bluetoothConnected")) {
                state.put(name, call.body().opt(name) as? Boolean ?: Call.invalid(name, "Must be true or false."))
            }
            state.put("nearbyHopCount", 1).put("nearbyQueuedCount", call.int("nearbyQueuedCount", 0..500))
                .put("reconnectCount", call.int("reconnectCount", 0..10_000))
                .put("configVersion", call.optionalString("configVersion", 1..80) ?: JSONObject.NULL)
            states[organization to call.session.device] = state
            JSONObject().put("state", state)
        }
        api.route("POST", "/api/v2/cj1/features/signed-config/receipt") { call ->
            val envelopeId = call.uuid("envelopeId")
            val envelope = envelopes.firstOrNull { it.id == envelopeId && it.device == call.session.device }
                ?: throw ApiError(404, "SIGNED_CONFIG_NOT_FOUND", "No signed configuration was issued to this device under that id.")
            val outcome = call.string("outcome", 1..20)
            val version = call.optionalString("appliedConfigVersion", 1..80)
            val issuedVersion = envelope.json.getJSONObject("payload").getString("configVersion")
            if (!(outcome == "APPLIED" && version == issuedVersion || outcome == "REJECTED" && version == null)) {
                Call.invalid("outcome", "Report APPLIED with the configuration's version, or REJECTED without one.")
            }
            val receipt = JSONObject().put("envelopeId", envelope.id).put("outcome", outcome).put("appliedConfigVersion", version ?: JSONObject.NULL)
            envelope.receipt?.let { earlier ->
                if (earlier.toString() != receipt.toString()) throw ApiError(409, "SIGNED_CONFIG_RECEIPT_EXISTS", "Another receipt was recorded for this configuration.")
            }
            envelope.receipt = receipt
            JSONObject().put("receipt", receipt)
        }
        api.route("POST", "/api/v2/cj1/features/diagnostics") { call ->
            ownScope(call)
            val extra = call.body().keys().asSequence().toSet() - DIAGNOSTIC_FIELDS
            if (extra.isNotEmpty()) Call.invalid(extra.first(), "Privacy-safe diagnostics do not carry this field.")
            diagnostics += call.body()
            JSONObject().put("diagnostic", JSONObject().put("id", UUID.randomUUID().toString()).put("acceptedAt", AccountApiStandIn.now().toString())
                .put("privacy", JSONObject().put("contentStored", false).put("locationStored", false).put("credentialsStored", false).put("keysStored", false)))
        }
    }

    /** The organization of a report about the caller's own device at a site where the caller has a role. */
    private fun ownScope(call: Call): Business.Organization {
        val organization = api.business.organization(call.uuid("organizationId"), call.user)
        api.business.property(organization, call.uuid("propertyId"), call.user)
        if (call.uuid("deviceId") != call.session.device.id) throw ApiError(403, "DEVICE_SCOPE_MISMATCH", "A device reports only for itself.")
        return organization
    }

    /** The organization's configuration for [device], valid for a day and signed over its header lines and canonical payload. */
    private fun issue(organization: Business.Organization, device: Accounts.Device): Envelope {
        val payload = JSONObject().put("configVersion", "harbour-1").put("requestedTransport", "AUTO").put("allowAutomaticHandoff", true)
            .put("handoffWhileKeyed", false).put("nearby", JSONObject().put("enabled", true).put("topology", "DIRECT_ONLY").put("maxHopCount", 1))
            .put("physicalProfile", "GLOVE").put("bluetooth", JSONObject().put("pttEnabled", true).put("audioRoute", "HEADSET"))
            .put("diagnostics", JSONObject().put("allowed", true).put("contentCollected", false)
                .put("excluded", JSONArray(listOf("audio", "transcripts", "preciseLocation", "credentials", "tokens", "privateKeys"))))
        // Canonical timestamps carry exactly three fraction digits, so the instant keeps a non-zero millisecond.
        val issued = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).plusMillis(1)
        val fields = listOf("1", UUID.randomUUID().toString(), "harbour-security-1", "cj1:${device.id}", AccountApiStandIn.opaqueToken(),
            TIMESTAMP.format(issued), TIMESTAMP.format(issued), TIMESTAMP.format(issued.plus(Duration.ofHours(24))))
        val message = ("LINKD-SIGNED-CONFIGURATION\n" + fields.joinToString("\n", postfix = "\n") + canonical(payload)).toByteArray()
        val signature = Signature.getInstance("Ed25519").apply { initSign(signingKey); update(message) }.sign()
        val json = JSONObject().put("version", 1).put("id", fields[1]).put("keyId", fields[2]).put("audience", fields[3]).put("nonce", fields[4])
            .put("issuedAt", fields[5]).put("notBefore", fields[6]).put("expiresAt", fields[7]).put("payload", payload)
            .put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature))
        return Envelope(fields[1], organization, device, json)
    }

    /** JSON with object keys sorted, as the signature covers it. */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    private companion object {
        val TIMESTAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val DIAGNOSTIC_FIELDS = setOf("organizationId", "propertyId", "deviceId", "thermalState", "reconnectCount", "transportHistory",
            "rfModuleState", "cellularModuleState", "bluetoothModuleState", "clientGeneratedAt")
    }
}
