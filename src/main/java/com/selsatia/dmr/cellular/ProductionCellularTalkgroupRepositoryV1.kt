/*
 * Validates talkgroup create requests and supplies strict readers for JSON control responses, each
 * failing with a fixed error code. Request validation checks the id range and runs name and
 * description through a shared text rule. Response readers reject objects whose keys differ from
 * the expected set, values of the wrong JSON type, numbers out of range and malformed identifiers.
 * sanitizedCode reduces any failure to either a code-shaped string or a fixed fallback code.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTalkgroupCreateRequest

internal fun validateCreateRequest(request: CellularTalkgroupCreateRequest) {
    requireTalkgroupId(request.talkgroupId)
    validateText(
        value = request.name,
        maximumLength = 64,
        allowEmpty = false,
        code = "CELLULAR_TALKGROUP_NAME_INVALID",
    )
    validateText(
        value = request.description,
        maximumLength = 256,
        allowEmpty = true,
        code = "CELLULAR_TALKGROUP_DESCRIPTION_INVALID",
    )
}

internal fun requireTalkgroupId(value: Int) {
    // The range admits 1 through 16776415, the same bounds strictTalkgroupId applies, so 0 and
    // 16776416 are both rejected.
    require(value in 1 until 16776416) { "CELLULAR_TALKGROUP_ID_INVALID" }
}

private fun validateText(
    value: String,
    maximumLength: Int,
    allowEmpty: Boolean,
    code: String,
) {
    // Text equal to its trimmed form has no leading or trailing spaces or control characters, and
    // its length is counted in UTF-16 units.
    require(
        value == value.trim() &&
            value.length <= maximumLength &&
            (allowEmpty || value.isNotEmpty()),
    ) { code }
    require(
        value.all { character ->
            character >= ' ' && character != '\u007F'
        },
    ) { code }
}

private fun org.json.JSONObject.requireExactKeys(vararg expected: String) {
    // The key count and the key set must both match, so a missing key or an extra key fails.
    require(length() == expected.size && keys().asSequence().toSet() == expected.toSet()) {
        "CELLULAR_TALKGROUP_RESPONSE_KEYS_INVALID"
    }
}

/**
 * opt yields null for a missing key, and the safe cast also rejects numbers, booleans and
 * JSONObject.NULL.
 */
private fun org.json.JSONObject.strictString(name: String): String =
    opt(name) as? String ?: error("CELLULAR_TALKGROUP_RESPONSE_VALUE_INVALID")

private fun org.json.JSONObject.strictIdentifier(
    name: String,
    minimum: Int,
    maximum: Int,
): String {
    val value = strictString(name)
    // The first character must be a letter or digit, and later characters may also be dot,
    // underscore, colon or hyphen, e.g. "relay-1.a" passes and "-relay" fails.
    require(
        value.length in minimum..maximum &&
            Regex("[A-Za-z0-9][A-Za-z0-9._:-]*").matches(value),
    ) { "CELLULAR_TALKGROUP_RESPONSE_VALUE_INVALID" }
    return value
}

private fun org.json.JSONObject.strictText(
    name: String,
    maximum: Int,
    allowEmpty: Boolean,
): String {
    val value = strictString(name)
    validateText(value, maximum, allowEmpty, "CELLULAR_TALKGROUP_RESPONSE_VALUE_INVALID")
    return value
}

private fun org.json.JSONObject.strictBoolean(name: String): Boolean =
    opt(name) as? Boolean ?: error("CELLULAR_TALKGROUP_RESPONSE_VALUE_INVALID")

private fun org.json.JSONObject.strictTalkgroupId(name: String): Int =
    strictInt(
        name = name,
        minimum = 1,
        maximum = 16776415,
    )

private fun org.json.JSONObject.strictInt(
    name: String,
    minimum: Int,
    maximum: Int,
): Int
{
    // The safe cast to Int rejects Long and Double values, such as 3.0 or a number too large for
    // Int.
    val value = opt(name) as? Int
    require(value != null && value in minimum..maximum) {
        "CELLULAR_TALKGROUP_RESPONSE_VALUE_INVALID"
    }
    return value
}

private fun org.json.JSONObject.strictLong(
    name: String,
    minimum: Long,
    maximum: Long,
): Long
{
    val value = opt(name)
    // Only integral JSON numbers stored as Int or Long are accepted, and Double values fail here
    // before the range check.
    require(value is Int || value is Long) { "CELLULAR_TALKGROUP_RESPONSE_VALUE_INVALID" }
    val number = (value as Number).toLong()
    require(number in minimum..maximum) { "CELLULAR_TALKGROUP_RESPONSE_VALUE_INVALID" }
    return number
}

private fun sanitizedCode(failure: Throwable): String {
    // Transport exceptions supply their code, and other throwables supply their message, where a
    // null message becomes empty and fails the pattern.
    val code = when (failure) {
        is CellularControlTransportException -> failure.code
        else -> failure.message
    }.orEmpty()
    // The code must be 3 to 96 upper-case letters, digits or underscores, e.g.
    // "CELLULAR_TALKGROUP_NAME_INVALID" passes and a message containing spaces falls back.
    return code.takeIf { it.matches(Regex("[A-Z0-9_]{3,96}")) } ?: "CELLULAR_TALKGROUP_CONTROL_FAILED"
}
