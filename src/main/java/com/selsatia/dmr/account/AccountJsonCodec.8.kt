package com.selsatia.dmr.account

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Helpers that read, check and convert fields of account JSON responses, raising
// AccountProtocolException when a field is missing or invalid.
internal class AccountJsonCodec {
    private fun optionalObject(json: JSONObject, name: String): JSONObject? {
        if (!json.has(name) || json.isNull(name)) return null
        // A present value that is not an object fails rather than being treated as absent.
        return json.optJSONObject(name) ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    private fun requiredExactObject(
        json: JSONObject,
        name: String,
        expectedKeys: Set<String>,
    ): JSONObject =
        requiredObject(json, name).also { nested ->
            if (nested.keys().asSequence().toSet() != expectedKeys) {
                throw AccountProtocolException("ACCOUNT_RESPONSE_FIELDS_INVALID")
            }
        }

    private fun requireExactKeys(json: JSONObject, expectedKeys: Set<String>) {
        if (json.keys().asSequence().toSet() != expectedKeys) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELDS_INVALID")
        }
    }

    private fun requireAllowedKeys(json: JSONObject, required: Set<String>, optional: Set<String>) {
        val actual = json.keys().asSequence().toSet()
        // Every required key must be present, optional keys may be absent, and any other key
        // fails.
        if (!actual.containsAll(required) || actual.any { it !in required && it !in optional }) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELDS_INVALID")
        }
    }

    /**
     * optJSONArray returns null for a non-array too, so a wrong type is also reported as missing.
     */
    private fun requiredArray(json: JSONObject, name: String): JSONArray =
        json.optJSONArray(name) ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")

    private fun requiredString(json: JSONObject, name: String): String {
        if (!json.has(name) || json.isNull(name)) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")
        }
        // optString turns numbers and booleans into their text, so only a missing, null or blank
        // value is rejected.
        return json.optString(name).takeIf(String::isNotBlank)
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    private fun requiredBoundedString(json: JSONObject, name: String, range: IntRange): String {
        val value = requiredString(json, name)
        // Length counts UTF-16 units; control characters below 0x20 and DEL are rejected.
        if (value.length !in range || value.any { it.code < 0x20 || it.code == 0x7F }) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return value
    }

    private fun optionalString(json: JSONObject, name: String): String? {
        if (!json.has(name) || json.isNull(name)) return null
        return json.optString(name).takeIf(String::isNotBlank)
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    private fun optionalStringAllowBlank(json: JSONObject, name: String): String? {
        if (!json.has(name) || json.isNull(name)) return null
        val value =
            json.opt(name) as? String ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        return value.takeIf(String::isNotBlank)
    }

    private fun requiredBoolean(json: JSONObject, name: String): Boolean {
        // getBoolean also accepts the strings "true" and "false"; the type check allows only a
        // real JSON boolean.
        if (!json.has(name) || json.isNull(name) || json.opt(name) !is Boolean) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return json.getBoolean(name)
    }

    private fun requiredInt(json: JSONObject, name: String, range: IntRange): Int {
        // getInt would also coerce numeric strings, so the raw value must already be a JSON
        // number.
        if (!json.has(name) || json.isNull(name) || json.opt(name) !is Number) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return json.getInt(name).takeIf { it in range }
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    private fun optionalInt(json: JSONObject, name: String, range: IntRange): Int? {
        if (!json.has(name) || json.isNull(name)) return null
        if (json.opt(name) !is Number) throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        return json.getInt(name).takeIf { it in range }
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    private fun optionalInstant(json: JSONObject, name: String): Instant? =
        optionalString(json, name)?.let(::parseInstant)

    private fun requiredLong(json: JSONObject, name: String, range: LongRange): Long {
        if (!json.has(name) || json.isNull(name) || json.opt(name) !is Number) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        val value = json.getLong(name)
        if (value !in range) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return value
    }

    private fun requiredCanonicalUuid(json: JSONObject, name: String): String {
        val value = requiredString(json, name)
        // UUID.fromString also accepts forms such as uppercase hex, which its toString writes
        // differently, so the round trip only matches the lowercase 36-character form.
        if (runCatching { UUID.fromString(value).toString() }.getOrNull() != value) {
            throw AccountProtocolException("ACCOUNT_UUID_INVALID")
        }
        return value
    }

    private fun optionalCanonicalUuid(json: JSONObject, name: String): String? {
        if (!json.has(name) || json.isNull(name)) return null
        return requiredCanonicalUuid(json, name)
    }

    /**
     * An empty array yields an empty list; one non-object element fails the whole array.
     */
    private fun objects(json: JSONArray): List<JSONObject> =
        buildList(json.length()) {
            repeat(json.length()) { index ->
                add(
                    json.optJSONObject(index)
                        ?: throw AccountProtocolException("ACCOUNT_RESPONSE_INVALID"),
                )
            }
        }

    private fun strings(json: JSONArray): List<String> =
        buildList(json.length()) {
            repeat(json.length()) { index ->
                add(
                    json.optString(index, "").takeIf(String::isNotBlank)
                        ?: throw AccountProtocolException("ACCOUNT_RESPONSE_INVALID"),
                )
            }
        }

    private inline fun <reified T : Enum<T>> enumValue(value: String, code: String): T {
        // Matching is exact and case-sensitive on the constant name.
        return enumValues<T>().firstOrNull { it.name == value }
            ?: throw AccountProtocolException(code)
    }

    private data class LiveKitJwtClaims(
        val grantId: String,
        val authorizationLeaseId: String,
        val deviceId: String,
        val talkgroupId: String,
    )
}
