/*
 * Sends one request to the LinkdDMR account service and returns what the supplied parser makes of
 * a successful JSON reply. Each argument is first checked against fixed allowlists, then the URL
 * is rebuilt with the https scheme and only baseUri's host and port. Non-2xx replies go to
 * AccountJsonCodec.parseError, and other failures except cancellation leave as
 * AccountApiException. The finally block zeroes the caller's body array as well as the response,
 * so a body cannot be reused after the call.
 */
package com.selsatia.dmr.account

import java.net.URI
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection

internal fun LinkdAccountApiClient.exchange(
    method: String,
    path: String,
    basePath: String,
    query: String?,
    sessionToken: String?,
    body: ByteArray?,
    parser: (ByteArray) -> Any?,
): Any? {
    var connection: HttpsURLConnection? = null
    var response: ByteArray? = null
    return try {
        require(method in setOf("GET", "POST", "DELETE")) { "ACCOUNT_HTTP_METHOD_INVALID" }
        require(path.startsWith('/') && LinkdAccountApiClient.SAFE_PATH.matches(path)) {
            "ACCOUNT_HTTP_PATH_INVALID"
        }
        require(basePath in setOf("/api/v1", "/api/v2")) {
            "ACCOUNT_HTTP_BASE_PATH_INVALID"
        }
        // Accepts no query, one of two literal queries, or organizationId= followed by a lowercase
        // UUID with version digit 1-8 and variant digit 8, 9, a or b; uppercase hex or joined
        // parameters fail.
        require(
            query == null || query == "ban=false" || query == "limit=20" || query.matches(
                Regex(
                    "organizationId=[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
                ),
            ),
        ) {
            "ACCOUNT_HTTP_QUERY_INVALID"
        }
        require(sessionToken == null || isValidOpaqueSessionToken(sessionToken)) {
            "ACCOUNT_SESSION_TOKEN_INVALID"
        }
        require(body == null || body.size in 2..65536) { "ACCOUNT_REQUEST_SIZE_INVALID" }

        // The multi-argument URI constructor quotes illegal characters in the path and query; user
        // info and fragment are always null.
        connection = URI(
            "https",
            null,
            baseUri.host,
            baseUri.port,
            "$basePath$path",
            query,
            null,
        ).toURL().openConnection() as? HttpsURLConnection
            ?: throw AccountApiException(
                code = "ACCOUNT_HTTPS_REQUIRED",
                message = "A secure connection to LinkdDMR could not be created.",
            )
        connection.requestMethod = method
        // With redirects off, a 3xx reply keeps its status and is handled below as an error.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.doInput = true
        connection.connectTimeout = timeout.toMillis().toInt()
        connection.readTimeout = timeout.toMillis().toInt()
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")

        for ((name, value) in accountApiSchemaHeaders()) {
            connection.setRequestProperty(name, value)
        }
        sessionToken?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { stream ->
                stream.write(body)
                stream.flush()
            }
        }

        val statusCode = connection.responseCode
        val stream = if (statusCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // A missing error stream becomes an empty array so the error path still has bytes.
        response = stream?.use(::readBounded) ?: ByteArray(0)

        if (statusCode !in 200..299) {
            throw AccountJsonCodec.parseError(response, statusCode)
        }
        // A header of application/json; charset=utf-8 reduces to application/json; a missing
        // header becomes empty and is rejected.
        val contentType = connection.contentType.orEmpty().substringBefore(';').trim()
        if (!contentType.equals("application/json", ignoreCase = true)) {
            throw AccountApiException(
                code = "ACCOUNT_RESPONSE_TYPE_INVALID",
                message = "The LinkdDMR account service returned an unexpected response.",
                httpStatus = statusCode,
            )
        }
        parser(response)
    } catch (error: AccountApiException) {
        // Already-mapped errors pass through unchanged instead of being rewrapped by the catch-all
        // below.
        throw error
    } catch (error: AccountProtocolException) {
        throw AccountApiException(
            code = error.code,
            message = "The LinkdDMR account service returned an invalid response.",
            cause = error,
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown as is so callers see it rather than a network error.
        throw error
    } catch (error: Throwable) {
        // Everything else, including failed require checks and I/O errors, is reported as a
        // network failure with the original as cause.
        throw AccountApiException(
            code = "ACCOUNT_NETWORK_UNAVAILABLE",
            message = "LinkdDMR could not reach the account service. Check your connection.",
            cause = error,
        )
    } finally {
        // Wipe request and response buffers so they don't linger in memory.
        body?.fill(0)
        response?.fill(0)
        connection?.disconnect()
    }
}
