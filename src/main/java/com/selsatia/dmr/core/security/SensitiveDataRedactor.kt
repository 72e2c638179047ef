/*
 * Masks sensitive text in three ordered passes: command 0x29 material, then key, secret, token and
 * password assignments, then Bearer credentials.
 */
package com.selsatia.dmr.core.security

object SensitiveDataRedactor {
    private val keyValue = Regex(
        "(?i)\\b(key(?:value|bytes|material)?|plaintext|secret|token|password)\\b\\s*[:=]\\s*(\"[^\"]*\"|'[^']*'|[^\\s,}\\]]+)"
    )
    private val command29 = Regex(
        "(?i)(?:CMD|command)\\s*0x29(?:\\s*[:=]\\s*)?[0-9a-fx\\s,:\\-\\[\\]]*"
    )
    private val bearer = Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/\\-=]+")

    fun redact(message: String): String {
        var redacted = command29.replace(message, "CMD 0x29: [REDACTED PRIVACY MATERIAL]")
        // The field name is kept and only its value is replaced.
        redacted = keyValue.replace(redacted) { match -> "${match.groupValues[1]}=[REDACTED]" }
        return bearer.replace(redacted, "Bearer [REDACTED]")
    }
}
