/*
 * Turns JSON object text into one canonical UTF-8 byte form and checks that received bytes already
 * match it. canonicalize parses with org.json, then appendCanonical recursively writes sorted keys
 * without whitespace; requireCanonical strictly decodes, re-canonicalizes and compares bytes.
 */
package com.selsatia.dmr.core.identity

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canonical serializer for the supported JSON subset: sorted object keys, no
 * whitespace, and only objects, arrays, strings, booleans, integers and null.
 */
internal object SignedConfigurationCanonicalizer {
    /**
     * Bound on canonical output bytes: 65,536 passes, 65,537 fails.
     */
    private const val MAX_PAYLOAD_BYTES = 65_536

    fun canonicalize(json: String): ByteArray {
        // JSONObject only accepts object text, so top-level arrays or scalars fail here as
        // SIGNED_CONFIG_PAYLOAD_INVALID.
        val document = try {
            JSONObject(json)
        } catch (error: Exception) {
            signedConfigurationFailure("SIGNED_CONFIG_PAYLOAD_INVALID", error)
        }
        val output = StringBuilder(json.length)
        appendCanonical(document, output)
        val result = output.toString().toByteArray(StandardCharsets.UTF_8)
        // The limit is checked on canonical bytes, so extra input whitespace does not count.
        if (result.size > MAX_PAYLOAD_BYTES) {
            signedConfigurationFailure("SIGNED_CONFIG_PAYLOAD_INVALID")
        }
        return result
    }

    /** Malformed UTF-8 is refused rather than replaced. */
    private fun decodeUtf8Strictly(value: ByteArray): String = try {
        // REPORT makes bad sequences throw CharacterCodingException instead of becoming U+FFFD.
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(value))
            .toString()
    } catch (error: CharacterCodingException) {
        signedConfigurationFailure("SIGNED_CONFIG_PAYLOAD_INVALID", error)
    }

    internal fun requireCanonical(value: ByteArray): String {
        val text = decodeUtf8Strictly(value)
        val canonical = canonicalize(text)
        try {
            // Compares length and content; input {"b":1,"a":2} canonicalizes to {"a":2,"b":1},
            // differs, and is refused.
            if (!MessageDigest.isEqual(value, canonical)) {
                signedConfigurationFailure("SIGNED_CONFIG_PAYLOAD_NONCANONICAL")
            }
        } finally {
            // Zeroes the temporary canonical copy even when the comparison fails.
            canonical.fill(0)
        }
        return text
    }

    private fun appendCanonical(value: Any?, output: StringBuilder) {
        // Unlisted types, such as fractional numbers, end in
        // SIGNED_CONFIG_PAYLOAD_VALUE_UNSUPPORTED.
        when (value) {
            null, JSONObject.NULL -> output.append("null")
            is JSONObject -> {
                output.append('{')
                // String ordering compares UTF-16 code units, so "B" sorts before "a".
                value.keys().asSequence().toList().sorted().forEachIndexed { index, key ->
                    if (index != 0) output.append(',')
                    output.append(JSONObject.quote(key)).append(':')
                    appendCanonical(value.get(key), output)
                }
                output.append('}')
            }
            is JSONArray -> {
                output.append('[')
                for (index in 0 until value.length()) {
                    if (index != 0) output.append(',')
                    appendCanonical(value.get(index), output)
                }
                output.append(']')
            }
            is String -> output.append(JSONObject.quote(value))
            is Boolean -> output.append(if (value) "true" else "false")
            is Byte -> output.append(value.toLong())
            is Short -> output.append(value.toLong())
            is Int -> output.append(value)
            is Long -> output.append(value)
            else -> signedConfigurationFailure("SIGNED_CONFIG_PAYLOAD_VALUE_UNSUPPORTED")
        }
    }
}
