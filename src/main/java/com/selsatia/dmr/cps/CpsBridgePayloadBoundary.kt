/*
 * Converts codeplugs to and from the JSON bytes that cross the CPS bridge, running both directions
 * through CodeplugImportPolicy.sanitize followed by CodeplugCpsMergePolicy.canonicalizeIncoming.
 * export encodes the codeplug, then checks the envelope and size before handing bytes out.
 * parseImport checks size, decodes strict UTF-8 and rejects forbidden field names anywhere in the
 * JSON tree, and only then lets the codec decode. Failures surface as exceptions from require,
 * check, the decoder or the JSON parser rather than as return values.
 */
package com.selsatia.dmr.cps

import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.data.CodeplugCpsMergePolicy
import com.selsatia.dmr.data.CodeplugImportPolicy
import com.selsatia.dmr.data.CodeplugJsonCodec

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal object CpsBridgePayloadBoundary {
    fun export(codeplug: Codeplug): ByteArray {
        val sanitized = CodeplugCpsMergePolicy.canonicalizeIncoming(CodeplugImportPolicy.sanitize(codeplug))
        val text = CodeplugJsonCodec.encode(sanitized)
        val envelope = JSONObject(text)
        // These are self-checks on the codec output: check throws IllegalStateException if the
        // envelope is not schema 4 or reports privacy keys.
        check(envelope.getInt("schemaVersion") == 4)
        check(!envelope.getBoolean("containsPrivacyKeys"))
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        // The size is measured after encoding to UTF-8, matching the byte limit used on import.
        require(bytes.size <= CpsBridgeContract.MAX_IMPORT_BYTES) {
            "The sanitized codeplug is larger than the CPS transfer limit."
        }
        return bytes
    }

    /** Normalizes a payload without storing or otherwise retaining it. */
    fun parseImport(bytes: ByteArray): CpsSanitizedImport {
        require(bytes.size <= CpsBridgeContract.MAX_IMPORT_BYTES) {
            "Codeplug payload is larger than 5 MB."
        }
        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of silently
        // inserting replacement characters.
        val text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        // The raw JSON is scanned before the codec runs, so a forbidden key is refused wherever it
        // appears, whatever the codec does with it.
        rejectProtectedNamespaces(JSONObject(text))
        val decoded = CodeplugJsonCodec.decodeForImport(text)
        return CpsSanitizedImport(
            codeplug = CodeplugCpsMergePolicy.canonicalizeIncoming(
                CodeplugImportPolicy.sanitize(decoded.codeplug),
            ),
            privacyAssignmentsRemoved = decoded.incomingPrivacyAssignmentsRemoved,
            privacyMetadataDiscarded = decoded.codeplug.privacyProfileMetadata.size,
        )
    }

    private fun rejectProtectedNamespaces(value: Any?) {
        when (value) {
            is JSONObject -> {
                for (name in value.keys()) {
                    // Lowercasing and dropping non-alphanumerics makes "Access_Token" and
                    // "private-key" both match the list.
                    val normalized = name.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
                    require(normalized !in forbiddenFieldNames) {
                        "The payload contains a protected data category."
                    }
                    // The walk recurses into every value; scalar values match neither branch and
                    // end the walk there.
                    rejectProtectedNamespaces(value.get(name))
                }
            }
            is JSONArray -> for (index in 0 until value.length()) rejectProtectedNamespaces(value.get(index))
        }
    }

    private val forbiddenFieldNames: Set<String> = setOf(
        "credential", "credentials", "password", "passwordhash", "accesstoken", "refreshtoken",
        "sessiontoken", "privatekey", "secretkey", "keymaterial", "keybytes", "encryptedkeyblob",
        "privacykeys", "recordings", "recordingarchive", "recordingarchives", "callhistory",
        "radioevents", "securitydata",
    )
}
