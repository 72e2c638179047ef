/*
 * Probes cellular relays over pinned TLS, turns the samples into measurements, and decides which
 * relays to health-check in each round. probeRelay calls singleProbe count times on the IO
 * dispatcher. Each probe opens a fresh connection to the origin's /readyz path, checks the server
 * key pin, reads a bounded body and requires an exact readiness payload. Transient network errors
 * and not-ready answers become missing samples, while any other failure aborts the run. The
 * remaining samples are reduced to average RTT, jitter, loss and an availability verdict, and
 * requireCurrent is checked around every probe.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularExecutionModeV1
import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import java.io.EOFException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A recorded measurement may stand in only when a control exchange failed because of a transient
 * network error; any TLS or security error in that cause chain rules it out.
 */
fun cellularRelayMeasurementRecordFallbackAllowedV1(
    failure: Throwable,
): Boolean = failure is CellularControlTransportException &&
    failure.code == "CELLULAR_CONTROL_EXCHANGE_FAILED" &&
    cellularTransientNetworkFailureV1(failure.cause)

/**
 * The not-ready message comes from the require checks in singleProbe, for example on a non-200
 * status or a wrong payload.
 */
fun cellularRelayProbeFailureCountsUnavailableV1(
    failure: Throwable,
): Boolean = failure.message == "CELLULAR_RELAY_NOT_READY" ||
    cellularTransientNetworkFailureV1(failure)

private fun cellularTransientNetworkFailureV1(failure: Throwable?): Boolean {
    // The chain starts at failure itself, so a null failure gives an empty chain and the result is
    // false.
    val chain = generateSequence(failure) { it.cause }.toList()
    // TLS and security errors win over network errors anywhere else in the same chain, so a socket
    // error caused by a handshake or pin problem is never treated as transient.
    if (chain.any {
            it is SSLException || it is GeneralSecurityException ||
                it.message.orEmpty().startsWith("CELLULAR_TLS_")
        }
    ) {
        return false
    }
    return chain.any {
        it is SocketTimeoutException || it is ConnectException ||
            it is NoRouteToHostException || it is UnknownHostException ||
            it is EOFException || it is SocketException
    }
}

/**
 * The relay and region identity come from the binding, and the directory digest serves as the
 * evidence id.
 */
internal fun RelayProbeResult.toMeasurement(
    binding: CellularAuthorizedRelayBindingV1,
): CellularRelayMeasurement = CellularRelayMeasurement(
    relayId = binding.relayId,
    regionId = binding.regionId,
    authenticatedDirectoryEvidenceId = binding.directoryDigestSha256,
    available = available,
    rttMs = rttMs,
    jitterMs = jitterMs,
    packetLossPercent = packetLossPercent,
    measuredAt = Instant.ofEpochMilli(measuredAtMs),
)

internal suspend fun probeRelay(
    origin: URI,
    trustPolicy: CellularTlsTrustPolicyV1,
    count: Int,
    expectedReadinessCode: String,
    clock: Clock,
    requireCurrent: () -> Unit,
): RelayProbeResult = withContext(Dispatchers.IO) {
    // The caller's currency check runs before any network work, so a stale round stops before the
    // first connection is made.
    requireCurrent()
    val measuredAt = clock.millis()
    val samples = mutableListOf<Long>()
    repeat(count) {
        coroutineContext.ensureActive()
        requireCurrent()
        val rtt = try {
            singleProbe(origin, trustPolicy, expectedReadinessCode)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            // Other failures, such as a pin mismatch, an invalid origin or malformed JSON, are
            // rethrown and end the whole run.
            if (cellularRelayProbeFailureCountsUnavailableV1(failure)) {
                null
            } else {
                throw failure
            }
        }
        // The check is repeated after each probe, so a result from a cancelled or superseded run
        // is never recorded.
        coroutineContext.ensureActive()
        requireCurrent()
        if (rtt != null) {
            samples += rtt
        }
    }
    // With no successes the RTT is reported as 60000 ms. For samples 40, 60 and 50, the RTT is 50
    // and the jitter is the mean of 20 and 10, which is 15.
    val average = if (samples.isEmpty()) 60_000L else samples.average().toLong().coerceAtMost(60_000L)
    val jitter = if (samples.size < 2) {
        0L
    } else {
        samples.zipWithNext { left, right -> abs(right - left) }.average().toLong().coerceAtMost(60_000L)
    }
    // Arguments are evaluated in order, so the availability require rejects any count outside 1..8
    // before the loss divides by count. For example, 3 of 4 successes gives 25.0 percent loss.
    RelayProbeResult(
        measuredAtMs = measuredAt,
        available = cellularRelayProbeAvailableV1(samples.size, count),
        rttMs = average,
        jitterMs = jitter,
        packetLossPercent = ((count - samples.size) * 100.0) / count,
    )
}

fun cellularRelayProbeAvailableV1(
    successfulProbes: Int,
    probeCount: Int,
): Boolean {
    require(probeCount in 1..8 && successfulProbes in 0..probeCount) {
        "CELLULAR_RELAY_PROBE_COUNTS_INVALID"
    }
    // (n*3+3)/4 is three quarters of n rounded up. For n=4 this needs 3 successes, for n=5 it
    // needs 4, and for n=1 it needs 1.
    return successfulProbes >= (probeCount * 3 + 3) / 4
}

/**
 * Returns the active relay followed by a bounded set of backup candidates:
 * preferred backups first, then a deterministic rotation of the remaining
 * alternates selected by [round].
 */
fun selectCellularRelayHealthBindingsV1(
    active: CellularAuthorizedRelayBindingV1,
    bindings: List<CellularAuthorizedRelayBindingV1>,
    round: Long,
    maximumBackups: Int = 2,
    preferredBackupRelayIds: List<String> = emptyList(),
): List<CellularAuthorizedRelayBindingV1> {
    require(round >= 0L && maximumBackups in 0..4) {
        "CELLULAR_RELAY_HEALTH_SELECTION_INVALID"
    }
    // The active binding must appear in bindings by full equality, and preferred ids must not
    // repeat.
    require(bindings.any { it == active } && preferredBackupRelayIds.distinct().size == preferredBackupRelayIds.size) {
        "CELLULAR_RELAY_HEALTH_SELECTION_INVALID"
    }
    // Sorting by relayId makes the rotation independent of the input order.
    val alternates = bindings.filterNot { it.relayId == active.relayId }.sortedBy { it.relayId }
    if (alternates.isEmpty() || maximumBackups == 0) {
        return listOf(active)
    }
    val byRelayId = alternates.associateBy { it.relayId }
    // Ids that are not among the alternates are dropped. When the alternates outnumber the slots,
    // one slot is kept for rotation, so 2 slots with 5 alternates allow at most 1 preferred.
    val preferred = preferredBackupRelayIds.asSequence()
        .mapNotNull(byRelayId::get)
        .distinctBy { it.relayId }
        .take((if (alternates.size > maximumBackups) maximumBackups - 1 else maximumBackups).coerceAtLeast(0))
        .toList()
    val rotationSlots = minOf(
        maximumBackups - preferred.size,
        alternates.filterNot { candidate -> preferred.any { it.relayId == candidate.relayId } }.size,
    )
    val remaining = alternates.filterNot { candidate -> preferred.any { it.relayId == candidate.relayId } }
    // floorMod picks the rotation start. With remaining [a,b,c,d] and one slot, round 5 picks b
    // and round 6 picks c.
    val start = if (remaining.isEmpty()) 0 else Math.floorMod(round, remaining.size.toLong()).toInt()
    // When remaining is empty, rotationSlots is 0, so no index is ever computed.
    val rotated = (0 until rotationSlots).map { index -> remaining[(start + index) % remaining.size] }
    return listOf(active) + (preferred + rotated)
}

/**
 * Only the origin's host and port are used, and the path is always /readyz. Disconnect is passed
 * as the cancel action, and the result is the elapsed time in milliseconds.
 */
private suspend fun singleProbe(
    origin: URI,
    policy: CellularTlsTrustPolicyV1,
    expectedReadinessCode: String,
): Long? = runCancellableBlockingIoV1(
    openResource = {
        (URI("https", null, origin.host, origin.port, "/readyz", null, null)
            .toURL().openConnection() as? HttpsURLConnection
            ?: error("CELLULAR_RELAY_HTTPS_REQUIRED"))
    },
    cancelResource = HttpsURLConnection::disconnect,
) { connection ->
    require(origin.isSecureOrigin()) { "CELLULAR_RELAY_ORIGIN_INVALID" }
    // The timer starts before TLS setup, so the RTT includes the handshake and reading the body.
    val started = System.nanoTime()
    val host = origin.host
    connection.sslSocketFactory = cellularTls13SocketFactoryV1(host, policy)
    connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    connection.requestMethod = "GET"
    // With redirects disabled, only this origin's own answer is judged.
    connection.instanceFollowRedirects = false
    connection.useCaches = false
    // A timeout raises SocketTimeoutException, which counts as an unavailable sample.
    connection.connectTimeout = 3_000
    connection.readTimeout = 3_000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("Cache-Control", "no-store")
    connection.connect()
    // The first X509 certificate in the server chain is the one that gets pinned.
    val certificate = connection.serverCertificates
        .filterIsInstance<X509Certificate>()
        .firstOrNull() ?: error("CELLULAR_TLS_PEER_CERTIFICATE_REQUIRED")
    // The pin is the lowercase hex SHA-256 of the encoded public key. It is checked before the
    // status, and a mismatch carries a CELLULAR_TLS_ message, so it aborts probeRelay rather than
    // counting as unavailable.
    val pin = MessageDigest.getInstance("SHA-256")
        .digest(certificate.publicKey.encoded).hex()
    require(pin in policy.certificateSpkiSha256Pins) { "CELLULAR_TLS_PIN_MISMATCH" }
    require(connection.responseCode == 200) { "CELLULAR_RELAY_NOT_READY" }
    val body = readProbeBody(connection.inputStream)
    // The body bytes are zeroed whether or not parsing and validation succeed.
    try {
        requireExactCellularRelayReadinessPayloadV1(
            expectedReadinessCode,
            JSONObject(body.toString(Charsets.UTF_8)),
        )
    } finally {
        body.fill(0)
    }
    ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(0L)
}

fun expectedCellularRelayReadinessCodeV1(
    execution: CellularExecutionContextV1,
): String = when (execution.mode) {
    CellularExecutionModeV1.PRODUCTION -> "BACKEND_READY"
    CellularExecutionModeV1.OWNER_TEST -> "BACKEND_OWNER_TEST_READY"
}

fun requireExactCellularRelayReadinessCodeV1(expected: String, actual: String) {
    // Only the two known codes are accepted as expected values.
    require(expected in setOf("BACKEND_READY", "BACKEND_OWNER_TEST_READY") && actual == expected) {
        "CELLULAR_RELAY_NOT_READY"
    }
}

fun requireExactCellularRelayReadinessPayloadV1(expected: String, readiness: JSONObject) {
    // The payload must be exactly one "code" key, so any extra field is rejected as not ready.
    require(
        readiness.length() == 1 && readiness.keys().asSequence().toSet() == setOf("code"),
    ) { "CELLULAR_RELAY_NOT_READY" }
    requireExactCellularRelayReadinessCodeV1(
        expected = expected,
        actual = readiness.optString("code"),
    )
}

internal fun relayIds(directory: SignedCellularRelayDirectoryV1): List<String> {
    // The payload is URL-safe Base64 JSON. It must list 1 to 64 relays with unique, valid ids, and
    // the ids are returned sorted.
    val payload = Base64.getUrlDecoder().decode(directory.payloadBase64Url)
    try {
        val array = JSONObject(payload.toString(Charsets.UTF_8)).getJSONArray("relays")
        require(array.length() in 1..64) { "CELLULAR_RELAY_DIRECTORY_INVALID" }
        return (0 until array.length())
            .map { array.getJSONObject(it).string("relayId", 3, 64) }
            .also { require(it.toSet().size == it.size) { "CELLULAR_RELAY_DIRECTORY_INVALID" } }
            .sorted()
    } finally {
        payload.fill(0)
    }
}

private fun readProbeBody(input: InputStream): ByteArray {
    // The extra byte lets a body of exactly 4096 bytes fit, while a 4097th byte trips the size
    // check.
    val buffer = ByteArray(4097)
    try {
        var size = 0
        input.use { stream ->
            while (true) {
                val count = stream.read(buffer, size, buffer.size - size)
                if (count < 0) {
                    break
                }
                // A zero-length read is retried, and only a negative count ends the loop.
                if (count == 0) {
                    continue
                }
                size += count
                require(size <= 4096) { "CELLULAR_RELAY_RESPONSE_TOO_LARGE" }
            }
        }
        // A trimmed copy is returned, and the working buffer is zeroed afterwards.
        return buffer.copyOf(size)
    } finally {
        buffer.fill(0)
    }
}

/**
 * The origin must be https with a canonical IPv4 literal host, no user info, query or fragment, an
 * empty or root path, and port 443 or no port (-1).
 */
internal fun URI.isSecureOrigin(): Boolean = scheme.equals("https", ignoreCase = true) &&
    !host.isNullOrBlank() && isCanonicalCellularIpv4V1(host) &&
    userInfo == null && query == null && fragment == null &&
    (path.isNullOrEmpty() || path == "/") && port in setOf(-1, 443)

internal fun JSONObject.string(name: String, minimum: Int, maximum: Int): String {
    val value = getString(name)
    // Values must fit the length bounds and start with a letter or digit, so an id such as "r1"
    // fails a minimum of 3.
    require(value.length in minimum..maximum && value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]*"))) {
        "CELLULAR_CONTROL_RESPONSE_INVALID"
    }
    return value
}

internal fun JSONObject.sha256(name: String): String = getString(name).also {
    require(it.matches(Regex("[a-f0-9]{64}"))) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
}

internal fun JSONObject.boolean(name: String): Boolean {
    // The value must be an actual JSON boolean, which rejects the string "true" that getBoolean
    // would otherwise accept.
    require(opt(name) is Boolean) { "CELLULAR_CONTROL_RESPONSE_INVALID" }
    return getBoolean(name)
}

internal fun JSONObject.positiveLong(name: String): Long =
    getLong(name).also { require(it > 0L) { "CELLULAR_CONTROL_RESPONSE_INVALID" } }

internal fun JSONObject.nonNegativeLong(name: String, maximum: Long): Long =
    getLong(name).also { require(it in 0L..maximum) { "CELLULAR_CONTROL_RESPONSE_INVALID" } }

internal fun JSONObject.double(name: String, minimum: Double, maximum: Double): Double =
    getDouble(name).also {
        // isFinite rejects NaN and infinity before the range check.
        require(it.isFinite() && it in minimum..maximum) {
            "CELLULAR_CONTROL_RESPONSE_INVALID"
        }
    }

/**
 * Masking with 0xff keeps negative bytes as two hex digits, so -1 becomes "ff".
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
