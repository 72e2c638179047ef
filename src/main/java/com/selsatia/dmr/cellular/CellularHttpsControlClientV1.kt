package com.selsatia.dmr.cellular

import android.util.Log
import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import com.selsatia.dmr.engine.cellular.requireCurrent
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import java.io.InputStream
import java.security.cert.X509Certificate

class CellularHttpsControlClientV1(
    private val controlPlaneOrigin: URI,
    private val trustPolicy: CellularTlsTrustPolicyV1,
    private val signer: DeviceIdentitySigner,
    private val timeout: Duration,
    private val clock: Clock = Clock.systemUTC(),
    private val random: SecureRandom = SecureRandom(),
    private val execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
    private val executionBackend: CellularBackendConfiguration? = null
) {
    companion object {
        const val CONTROL_PATH = "/v1/control"
        private const val MAXIMUM_REQUEST_BYTES = 256 * 1024
        private const val MAXIMUM_RESPONSE_BYTES = 2 * 1024 * 1024
        private const val REQUEST_EVIDENCE_LIFETIME_MS = 10_000L
        private val JSON_CONTENT_TYPE = Regex("""(?i)application/json(?:\s*;\s*charset=utf-8)?""")
    }

    private val endpoint = controlEndpoint(controlPlaneOrigin)
    private val socketFactory = cellularTls13SocketFactoryV1(endpoint.host, trustPolicy, random)

    init {
        // The same timeout is used for both connect and read, so one exchange can wait up to about
        // twice this.
        require(timeout.toMillis() in 1_000..30_000) { "CELLULAR_CONTROL_TIMEOUT_INVALID" }
    }

    suspend fun postPublic(action: String, body: JSONObject): Result<Any?> =
        exchange(action, body, session = null, relayBindingToken = null)

    suspend fun postDevice(
        action: String,
        body: JSONObject,
        session: CellularControlSessionV1,
        relayBindingToken: String? = null
    ): Result<Any?> = exchange(action, body, session, relayBindingToken)

    // Execution is checked only before the request is sent; once the server
    // responds, that response remains authoritative.
    suspend fun postFloorRequestForCompensation(
        body: JSONObject,
        session: CellularControlSessionV1,
        relayBindingToken: String?
    ): Result<Any?> = exchange(
        "FLOOR_REQUEST",
        body,
        session,
        relayBindingToken,
        requireExecutionBeforeRequest = true,
        requireExecutionAfterResponse = false
    )

    // Release is not gated by current execution eligibility.
    suspend fun postFloorReleaseTeardown(
        body: JSONObject,
        session: CellularControlSessionV1,
        relayBindingToken: String?
    ): Result<Any?> = exchange(
        "FLOOR_RELEASE",
        body,
        session,
        relayBindingToken,
        requireExecutionBeforeRequest = false,
        requireExecutionAfterResponse = false
    )

    // Session close is likewise not gated by current execution eligibility.
    suspend fun postSessionCloseTeardown(session: CellularControlSessionV1): Result<Any?> {
        val body = JSONObject()
        return exchange(
            "SESSION_CLOSE",
            body,
            session,
            relayBindingToken = null,
            requireExecutionBeforeRequest = false,
            requireExecutionAfterResponse = false
        )
    }

    private suspend fun exchange(
        action: String,
        body: JSONObject,
        session: CellularControlSessionV1?,
        relayBindingToken: String?,
        requireExecutionBeforeRequest: Boolean = true,
        requireExecutionAfterResponse: Boolean = true
    ): Result<Any?> = runCatching {
        require(action.matches(Regex("[A-Z_]{3,64}"))) { "CELLULAR_CONTROL_ACTION_INVALID" }
        if (requireExecutionBeforeRequest) requireExecutionCurrent()
        // A relay binding token is sent only as a signed header, so it needs a session.
        require(session != null || relayBindingToken == null) { "CELLULAR_CONTROL_BINDING_WITHOUT_SESSION" }
        val requestJson = JSONObject()
            .put("action", action)
            .put("body", body)
            .toString()
        val requestBytes = requestJson.toByteArray(Charsets.UTF_8)
        // The combined request is capped at 256 KiB before it is hashed and signed.
        require(requestBytes.size in 2..MAXIMUM_REQUEST_BYTES) { "CELLULAR_CONTROL_REQUEST_SIZE_INVALID" }
        // Only device calls carry a session, so public posts go out with no signature headers.
        val signed = session?.let { signedHeaders(action, requestBytes, it, relayBindingToken) }
        try {
            val response = performExchange(action, requestBytes, signed)
            // A check failing here fails the call even though the server may already have acted on
            // the request.
            if (requireExecutionAfterResponse) requireExecutionCurrent()
            response
        } finally {
            // The request bytes and signing material are cleared whether the exchange succeeds or
            // fails.
            requestBytes.fill(0)
            signed?.signatureDer?.fill(0)
            signed?.signingMessage?.fill(0)
        }
    }.recoverCatching { error ->
        if (error is CancellationException || error is CellularControlTransportException) throw error
        throw CellularControlTransportException("CELLULAR_CONTROL_EXCHANGE_FAILED", error)
    }

    private fun requireExecutionCurrent() {
        // Only OwnerTest contexts are checked; Production always passes.
        if (execution is CellularExecutionContextV1.OwnerTest) {
            val backend = executionBackend
                ?: throw IllegalStateException("CELLULAR_OWNER_TEST_EXECUTION_SCOPE_MISMATCH")
            requireCurrent(execution, backend, clock.instant())
        }
    }

    private suspend fun performExchange(
        expectedAction: String,
        requestBytes: ByteArray,
        signed: SignedControlHeaders?
    ): Any? = runCancellableBlockingIoV1(
        createHandle = {
            endpoint.toURL().openConnection() as? HttpsURLConnection
                ?: throw CellularControlTransportException("CELLULAR_CONTROL_HTTPS_REQUIRED")
        },
        cancelHandle = HttpsURLConnection::disconnect
    ) { connection ->
        connection.sslSocketFactory = socketFactory
        connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        connection.requestMethod = "POST"
        // A redirect is not 200, so it goes down the error path instead of being followed.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.doInput = true
        connection.doOutput = true
        connection.connectTimeout = timeout.toMillis().toInt()
        connection.readTimeout = timeout.toMillis().toInt()
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The declared length must match the bytes written below.
        connection.setFixedLengthStreamingMode(requestBytes.size)
        signed?.applyTo(connection)
        connection.connect()
        // connect() has finished the TLS handshake at this point, so the peer check runs before
        // the request body is written.
        verifyPinnedPeer(connection, trustPolicy)
        connection.outputStream.use { output ->
            output.write(requestBytes)
            output.flush()
        }
        val status = connection.responseCode
        val stream = if (status == 200) connection.inputStream else connection.errorStream
        // errorStream can be null, in which case an empty body is passed to the error parser.
        val responseBytes = stream?.let { readBounded(it, MAXIMUM_RESPONSE_BYTES) } ?: ByteArray(0)
        try {
            if (status != 200) {
                val error = parseErrorCode(responseBytes)
                // Only the action, status and parsed code are logged, never the response body.
                Log.e("LinkdCellularControl", "Control action=$expectedAction status=$status code=$error")
                throw CellularControlTransportException(error)
            }
            val contentType = connection.contentType ?: ""
            require(JSON_CONTENT_TYPE.matches(contentType)) { "CELLULAR_CONTROL_RESPONSE_TYPE_INVALID" }
            val response = JSONObject(String(responseBytes, Charsets.UTF_8))
            // The response must hold exactly "action" and "result", and must echo the requested
            // action.
            require(response.length() == 2 &&
                response.keys().asSequence().toSet() == setOf("action", "result") &&
                response.optString("action") == expectedAction) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
            // A JSON null result is returned as Kotlin null.
            return@runCancellableBlockingIoV1 response.opt("result").takeUnless { it === JSONObject.NULL }
        } finally {
            responseBytes.fill(0)
        }
    }

    private fun signedHeaders(
        action: String,
        body: ByteArray,
        session: CellularControlSessionV1,
        relayBindingToken: String?
    ): SignedControlHeaders {
        val issuedAt = clock.millis()
        // Rejects a negative clock and a session whose expiry is not later than now.
        require(issuedAt in 0 until session.expiresAt.toEpochMilli()) { "CELLULAR_CONTROL_SESSION_NOT_CURRENT" }
        // Evidence lives at most 10 s and never past the session, e.g. issuedAt 1_000 with session
        // expiry 5_000 gives 5_000, and with expiry 20_000 gives 11_000.
        val expiresAt = minOf(
            issuedAt + REQUEST_EVIDENCE_LIFETIME_MS,
            session.expiresAt.toEpochMilli()
        )
        require(expiresAt > issuedAt) { "CELLULAR_CONTROL_SESSION_NOT_CURRENT" }
        // 24 random bytes encode to a 32-character unpadded base64url nonce.
        val nonceBytes = ByteArray(24)
        random.nextBytes(nonceBytes)
        val nonce = try {
            Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes)
        } finally {
            nonceBytes.fill(0)
        }
        val bodySha256 = hex(MessageDigest.getInstance("SHA-256").digest(body))
        val signingMessage = cellularControlSigningMessageV1(
            method = "POST",
            path = CONTROL_PATH,
            bodySha256Hex = bodySha256,
            action = action,
            sessionId = session.sessionId,
            issuedAtMs = issuedAt,
            expiresAtMs = expiresAt,
            nonce = nonce
        )
        val messageSha256 = hex(MessageDigest.getInstance("SHA-256").digest(signingMessage))
        val keySha256 = hex(
            MessageDigest.getInstance("SHA-256")
                .digest(signer.publicKeySpkiDer())
        )
        val sessionIdSha256 = hex(
            MessageDigest.getInstance("SHA-256")
                .digest(session.sessionId.toByteArray(Charsets.UTF_8))
        )
        // The log carries SHA-256 digests of the body, message, key and session id, not the raw
        // values.
        Log.d(
            "LinkdCellularSignature",
            "action=$action bodySha256=$bodySha256 messageSha256=$messageSha256 " +
                "keySha256=$keySha256 sessionIdSha256=$sessionIdSha256 " +
                "messageBytes=${signingMessage.size} issuedAtMs=$issuedAt " +
                "expiresAtMs=$expiresAt nonce=$nonce"
        )
        // If signing throws, the caller never receives the signed headers and its finally cannot
        // clear the message, so it is zeroed here.
        val signature = try {
            signer.sign(signingMessage)
        } catch (error: Throwable) {
            signingMessage.fill(0)
            throw error
        }
        return SignedControlHeaders(
            session.sessionId,
            issuedAt,
            expiresAt,
            nonce,
            signature,
            signingMessage,
            relayBindingToken
        )
    }

    private data class SignedControlHeaders(
        val sessionId: String,
        val issuedAtMs: Long,
        val expiresAtMs: Long,
        val nonce: String,
        val signatureDer: ByteArray,
        val signingMessage: ByteArray,
        val relayBindingToken: String?
    ) {
        fun applyTo(connection: HttpsURLConnection) {
            connection.setRequestProperty("X-Linkd-Session-Id", sessionId)
            connection.setRequestProperty("X-Linkd-Request-Issued-At-Ms", issuedAtMs.toString())
            connection.setRequestProperty("X-Linkd-Request-Expires-At-Ms", expiresAtMs.toString())
            connection.setRequestProperty("X-Linkd-Request-Nonce", nonce)
            connection.setRequestProperty(
                "X-Linkd-Request-Signature",
                Base64.getUrlEncoder().withoutPadding().encodeToString(signatureDer)
            )
            relayBindingToken?.let {
                // The token is checked while headers are applied, so a bad token fails the call
                // before connect().
                require(it.matches(Regex("[A-Za-z0-9_-]{24,128}"))) { "CELLULAR_RELAY_BINDING_TOKEN_INVALID" }
                connection.setRequestProperty("X-Linkd-Relay-Binding-Token", it)
            }
        }
    }
}

/**
 * Builds the exact bytes to be signed as a hand-written JSON array with fields in fixed order. Any
 * change in order, spacing or quoting changes the signature.
 */
fun cellularControlSigningMessageV1(
    method: String,
    path: String,
    bodySha256: String,
    action: String,
    sessionId: String,
    issuedAtMs: Long,
    expiresAtMs: Long,
    nonce: String,
): ByteArray {
    // The checks below limit every string field to characters that need no JSON escaping, so plain
    // appending always gives well-formed JSON.
    require(method == "POST" && path == "/v1/control")
    // Only lowercase hex is accepted, so one digest has exactly one text form.
    require(bodySha256.matches(Regex("[a-f0-9]{64}")))
    require(action.matches(Regex("[A-Z_]{3,64}")))
    require(sessionId.matches(Regex("[A-Za-z0-9._-]{16,128}")))
    require(issuedAtMs >= 0L && expiresAtMs > issuedAtMs)
    require(nonce.matches(Regex("[A-Za-z0-9_-]{32}")))
    return buildString(256) {
        append("[\"Linkd-DMR-control-request-v1\",\"")
        append(method)
        append("\",\"")
        append(path)
        append("\",\"")
        append(bodySha256)
        append("\",\"")
        append(action)
        append("\",\"")
        append(sessionId)
        append("\",")
        append(issuedAtMs)
        append(',')
        append(expiresAtMs)
        append(",\"")
        append(nonce)
        append("\"]")
    }.toByteArray(Charsets.UTF_8)
}

private fun controlEndpoint(origin: URI): URI {
    require(
        origin.scheme.equals("https", ignoreCase = true) &&
            !origin.host.isNullOrBlank() &&
            isCanonicalCellularIpv4V1(origin.host) &&
            origin.userInfo == null &&
            origin.query == null &&
            origin.fragment == null &&
            (origin.path.isNullOrEmpty() || origin.path == "/") &&
            origin.port in setOf(-1, 443),
    ) { "CELLULAR_CONTROL_ORIGIN_INVALID" }
    // Rebuilt from host and port only, so the path is always /v1/control. A port of -1 keeps the
    // HTTPS default.
    return URI("https", null, origin.host, origin.port, "/v1/control", null, null)
}

private fun verifyPinnedPeer(
    connection: HttpsURLConnection,
    policy: CellularTlsTrustPolicyV1,
) {
    val certificate = connection.serverCertificates
        .filterIsInstance<X509Certificate>()
        .firstOrNull()
        ?: throw CellularControlTransportException("CELLULAR_TLS_PEER_CERTIFICATE_REQUIRED")
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(certificate.publicKey.encoded)
        .hex()
    // The pin is the SHA-256 of the first X.509 certificate's encoded public key. Other
    // certificates in the chain are never checked.
    if (digest !in policy.certificateSpkiSha256Pins) {
        throw CellularControlTransportException("CELLULAR_TLS_PIN_MISMATCH")
    }
}

private fun readBounded(input: InputStream, limit: Int): ByteArray {
    // One spare byte lets a body of exactly limit bytes pass while limit+1 bytes are caught. For
    // example, with limit 4 the array holds 5, and reading 5 bytes throws.
    val bytes = ByteArray(limit + 1)
    try {
        input.use { stream ->
            var offset = 0
            while (true) {
                val count = stream.read(bytes, offset, bytes.size - offset)
                if (count < 0) break
                // A zero-byte read does not mean end of stream. Only -1 ends the loop.
                if (count == 0) continue
                offset += count
                if (offset > limit) {
                    throw CellularControlTransportException("CELLULAR_CONTROL_RESPONSE_TOO_LARGE")
                }
            }
            return bytes.copyOf(offset)
        }
    } finally {
        // This wipes the working buffer, but not the copy returned.
        bytes.fill(0)
    }
}

/**
 * If the body is not JSON or the code fails the pattern, the generic rejection code is used.
 */
private fun parseErrorCode(bytes: ByteArray): String =
    runCatching {
        JSONObject(String(bytes, Charsets.UTF_8)).optString("code")
            .takeIf { it.matches(Regex("[A-Z0-9_]{3,96}")) }
    }.getOrNull() ?: "CELLULAR_CONTROL_HTTP_REJECTED"

/**
 * Masking with 0xff keeps negative bytes to two digits, for example -1 becomes "ff".
 */
private fun ByteArray.hex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
