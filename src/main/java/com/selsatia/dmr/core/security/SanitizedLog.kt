package com.selsatia.dmr.core.security

class SanitizedLog private constructor() {
    companion object {
        /**
         * Free text passes through the redactor, and command lines never include payload bytes.
         */
        fun message(raw: String): String = SensitiveDataRedactor.redact(raw)

        // Command 0x29 carries privacy material, so its details are never logged.
        fun command(command: Int, payloadLength: Int): String = if (command == 0x29) {
            "CMD 0x29: [REDACTED PRIVACY MATERIAL]"
        } else {
            "CMD 0x${command.toString(16).uppercase()}: payloadLength=$payloadLength"
        }
    }
}
