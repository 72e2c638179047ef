/*
 * Sends one provisioning request as an HTTPS POST and returns the response bytes in a Result. post
 * rejects an endpoint whose host is not the trust policy's expected IP address, and an empty or
 * oversized body, before it opens a connection. Only a 200 response with a JSON content type and
 * at most 131,072 bytes is read back. runCatching turns every throw inside post, including
 * identityFailure, into a failed Result.
 */
package com.selsatia.dmr.core.identity

import java.net.HttpURLConnection
import java.net.URI
import javax.net.ssl.HttpsURLConnection

class UrlConnectionProvisioningHttpsExchange(
  private val trustPolicy: ProvisioningTlsTrustPolicyV1,
  private val connectTimeoutMs: Int = 10_000,
  private val readTimeoutMs: Int = 15_000,
) : ProvisioningHttpsExchange {
  /**
   * Built once from the trust policy and reused for every post.
   */
  private val socketFactory = tls13ProvisioningSocketFactory(trustPolicy)

  init {
    // Timeouts outside 1 to 30 seconds fail at construction with an IllegalArgumentException.
    require(connectTimeoutMs in 1_000..30_000) {
      "PROVISIONING_CONNECT_TIMEOUT_INVALID"
    }
    require(readTimeoutMs in 1_000..30_000) {
      "PROVISIONING_READ_TIMEOUT_INVALID"
    }
  }

  override fun post(endpoint: URI, requestBody: ByteArray): Result<ByteArray> = runCatching {
    requireProvisioningEndpoint(endpoint)
    // This is a plain string comparison, so a host name that resolves to the expected IP is still
    // rejected.
    if (endpoint.host != trustPolicy.expectedIpAddress) {
      identityFailure("PROVISIONING_TLS_ENDPOINT_MISMATCH")
    }
    if (requestBody.isEmpty() || requestBody.size > 16_384) {
      identityFailure("PROVISIONING_REQUEST_SIZE_INVALID")
    }
    val connection = endpoint.toURL().openConnection() as? HttpsURLConnection
      ?: identityFailure("PROVISIONING_HTTPS_REQUIRED")
    try {
      connection.sslSocketFactory = socketFactory
      connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
      connection.requestMethod = "POST"
      // Redirects are not followed, so the exchange cannot move to a host other than the checked
      // one.
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      connection.doInput = true
      connection.doOutput = true
      connection.connectTimeout = connectTimeoutMs
      connection.readTimeout = readTimeoutMs
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      // Fixed-length mode sends exactly the body's size and does no chunking.
      connection.setFixedLengthStreamingMode(requestBody.size)
      connection.outputStream.use { stream -> stream.write(requestBody) }

      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        // The error body is read with a 4,096-byte cap before the request fails.
        connection.errorStream?.use { stream ->
          drainBounded(stream, 4_096)
        }
        identityFailure("PROVISIONING_HTTP_REJECTED")
      }
      // A missing content type becomes an empty string and fails the match; because of (?i),
      // "application/json; charset=UTF-8" matches, but "text/json" does not.
      val contentType = connection.contentType.orEmpty()
      if (!Regex("""(?i)application/json(?:\s*;\s*charset=utf-8)?""").matches(contentType)) {
        identityFailure("PROVISIONING_RESPONSE_TYPE_INVALID")
      }
      // An unknown length is reported as -1 and passes here, so readBounded still limits the bytes
      // actually read.
      val declaredLength = connection.contentLengthLong
      if (declaredLength > 131_072L) {
        identityFailure("PROVISIONING_RESPONSE_TOO_LARGE")
      }
      readBounded(connection.inputStream, 131_072)
    } finally {
      // The connection is disconnected on every path, success or failure.
      connection.disconnect()
    }
  }
}
