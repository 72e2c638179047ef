package com.selsatia.dmr.account

import java.net.URI
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LinkdAccountApiClient.uploadIncomingArchive(
    sessionToken: String,
    authorizationLeaseId: String,
    archive: AccountIncomingArchive
) = withContext(Dispatchers.IO) {
    var connection: HttpsURLConnection? = null
    var responseBody: ByteArray? = null
    try {
        require(sessionToken.isValidOpaqueSessionToken()) { "ACCOUNT_SESSION_TOKEN_INVALID" }
        val leaseId = authorizationLeaseId.canonicalUuid()
        val archiveId = archive.archiveId.canonicalUuid()
        // All checks run before any connection opens. IDs must already be in canonical UUID form,
        // not merely parseable. The PCM cap of 11,520,000 bytes is 30 s at 96 kHz stereo 16-bit
        // (384,000 bytes/s) or 720 s at 8 kHz mono.
        require(
            archive.talkgroupId == archive.talkgroupId.canonicalUuid() &&
                archive.receiverDeviceId == archive.receiverDeviceId.canonicalUuid() &&
                (
                    Regex("ldp_[a-f0-9]{32}").matches(archive.senderParticipantIdentity) ||
                        (archive.rfSource && archive.senderParticipantIdentity == "rf_00000000000000000000000000000000")
                    ) &&
                archive.sampleRateHz in 8_000..96_000 &&
                archive.channelCount in 1..2 &&
                archive.bitsPerSample == 16 &&
                archive.pcm.size in 1..11_520_000 &&
                Regex("[a-f0-9]{64}").matches(archive.pcmSha256) &&
                archive.endedAt.isAfter(archive.startedAt)
        ) { "ACCOUNT_INCOMING_ARCHIVE_INVALID" }
        val path = "/incoming-archives/$leaseId/$archiveId"
        // The scheme is always https. If the connection is not HTTPS, the cast yields null and the
        // upload fails.
        connection = (
            URI(
                "https",
                null,
                baseUri.host,
                baseUri.port,
                baseUri.path + path,
                null,
                null
            ).toURL().openConnection() as? HttpsURLConnection
            ) ?: throw AccountApiException("ACCOUNT_HTTPS_REQUIRED", "A secure connection to LinkdDMR could not be created.")
        connection.requestMethod = "POST"
        // A redirect is not followed, so a 3xx goes to the error path instead of resending the
        // token and audio elsewhere.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.doInput = true
        connection.doOutput = true
        connection.connectTimeout = LinkdAccountApiClient.ARCHIVE_UPLOAD_TIMEOUT.toMillis().toInt()
        connection.readTimeout = LinkdAccountApiClient.ARCHIVE_UPLOAD_TIMEOUT.toMillis().toInt()
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        connection.setRequestProperty("Authorization", "Bearer $sessionToken")
        accountApiSchemaHeaders().forEach(connection::setRequestProperty)
        connection.setRequestProperty("X-Linkd-Talkgroup-Id", archive.talkgroupId)
        connection.setRequestProperty("X-Linkd-Receiver-Device-Id", archive.receiverDeviceId)
        connection.setRequestProperty(
            "X-Linkd-Sender-Participant",
            archive.senderParticipantIdentity
        )
        connection.setRequestProperty(
            "X-Linkd-Archive-Source",
            if (archive.rfSource) "cj1-rf" else "cellular"
        )
        if (archive.rfSourceId != null) {
            connection.setRequestProperty(
                "X-Linkd-Rf-Source-Id",
                archive.rfSourceId.toString()
            )
        }
        if (archive.rfTargetId != null) {
            connection.setRequestProperty(
                "X-Linkd-Rf-Target-Id",
                archive.rfTargetId.toString()
            )
        }
        connection.setRequestProperty(
            "X-Linkd-Started-At",
            archive.startedAt.toString()
        )
        connection.setRequestProperty("X-Linkd-Ended-At", archive.endedAt.toString())
        connection.setRequestProperty("X-Linkd-Sample-Rate", archive.sampleRateHz.toString())
        connection.setRequestProperty("X-Linkd-Channel-Count", archive.channelCount.toString())
        connection.setRequestProperty("X-Linkd-Bits-Per-Sample", "16")
        connection.setRequestProperty("X-Linkd-Pcm-Sha256", archive.pcmSha256)
        // The body is streamed with a declared length and not buffered, so exactly pcm.size bytes
        // must be written.
        connection.setFixedLengthStreamingMode(archive.pcm.size)
        connection.outputStream.use { output ->
            output.write(archive.pcm)
            output.flush()
        }
        val status = connection.responseCode
        responseBody = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.use { readBounded(it) }
            ?: ByteArray(0)
        if (status !in 200..299) {
            throw AccountJsonCodec.parseError(responseBody, status)
        }
        // A 2xx only counts as success if it is JSON with "stored" true. Content-type parameters
        // after ';' and letter case are ignored.
        if (!connection.contentType.orEmpty().substringBefore(';').trim()
                .equals("application/json", true) ||
            !AccountJsonCodec.parseBooleanResult(responseBody, "stored")
        ) {
            throw AccountProtocolException("ACCOUNT_INCOMING_ARCHIVE_RESPONSE_INVALID")
        }
    } catch (error: AccountApiException) {
        throw error
    } catch (error: AccountProtocolException) {
        throw AccountApiException(
            error.code,
            "The LinkdDMR archive service returned an invalid response.",
            cause = error
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw AccountApiException(
            "ACCOUNT_INCOMING_ARCHIVE_UPLOAD_FAILED",
            "The incoming transmission archive could not be uploaded.",
            cause = error
        )
    } finally {
        // The response bytes are wiped on every exit path.
        responseBody?.fill(0)
        connection?.disconnect()
    }
}
