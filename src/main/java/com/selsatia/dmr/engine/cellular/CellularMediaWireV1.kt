/*
 * Wire constants and require-based validators for version 1 cellular media, all built on shared
 * identifier and radio-id predicates. Each validator throws IllegalArgumentException with one
 * fixed code for the whole object, not one code per field.
 */
package com.selsatia.dmr.engine.cellular

const val CELLULAR_MEDIA_MAXIMUM_FRAME_BYTES = 12288
const val CELLULAR_MEDIA_PATH_V1 = "/v1/media"
const val CELLULAR_MEDIA_PROTOCOL_VERSION_V1 = 1
const val CELLULAR_MEDIA_SUBPROTOCOL_V1 = "linkd-dmr-media.v1"
private const val ENVELOPE_HEADER_BYTES = 12

internal val MEDIA_MAGIC: ByteArray = "LDMR".toByteArray(Charsets.US_ASCII)

// NUL-terminated domain separator for ticket authentication data.
internal val TICKET_DOMAIN: ByteArray = "Linkd-DMR-media-ticket-v1\u0000".toByteArray(Charsets.US_ASCII)

/**
 * The ticket lifetime must be positive and at most 30000 ms, so issuedAtMs 1000 with expiresAtMs
 * 31000 passes but 31001 fails.
 */
internal fun validateTicket(ticket: CellularMediaAuthenticationTicketV1) {
    require(
        validIdentifier(ticket.sessionId, 16, 128) &&
            validIdentifier(ticket.certificateId, 16, 128) &&
            validIdentifier(ticket.networkId, 8, 128) &&
            validRadioId(ticket.radioId) &&
            validIdentifier(ticket.relayId, 3, 128) &&
            ticket.issuedAtMs >= 0L &&
            ticket.expiresAtMs > ticket.issuedAtMs &&
            ticket.expiresAtMs - ticket.issuedAtMs <= 30000L &&
            ticket.nonce.length in 32..64 &&
            Regex("[A-Za-z0-9_-]+").matches(ticket.nonce) &&
            ticket.e2eAgreementSpkiDer.size in 32..512
    ) { "CELLULAR_MEDIA_TICKET_INVALID" }
}

internal fun validateContext(context: CellularMediaCallContextV1) {
    require(
        validIdentifier(context.networkId, 8, 128) &&
            validIdentifier(context.sourceSessionId, 16, 128) &&
            validIdentifier(context.callId, 16, 128) &&
            validIdentifier(context.floorLeaseId, 16, 128) &&
            context.floorTerm > 0L &&
            validRadioId(context.sourceRadioId) &&
            context.routeEpoch > 0L &&
            when (val address = context.address) {
                is CellularMediaAddressV1.Group -> validRadioId(address.talkgroupId)
                // A private call may not target the calling radio itself.
                is CellularMediaAddressV1.Private ->
                    validRadioId(address.radioId) && address.radioId != context.sourceRadioId
            }
    ) { "CELLULAR_MEDIA_CONTEXT_INVALID" }
}

// Talkgroups must be valid ids in strictly ascending order.
internal fun validateTalkgroups(values: List<Int>) {
    // Strict ordering also rejects duplicates, since [5, 5] fails because 5 < 5 is false; an empty
    // list passes.
    require(
        values.size <= 1024 &&
            values.all { validRadioId(it) } &&
            values.zipWithNext().all { (previous, next) -> previous < next }
    ) { "CELLULAR_MEDIA_SUBSCRIPTION_NONCANONICAL" }
}

/**
 * The value must start with an ASCII letter or digit, and both length bounds are inclusive.
 */
internal fun validIdentifier(value: String, minimum: Int, maximum: Int): Boolean =
    value.length in minimum..maximum && Regex("[A-Za-z0-9][A-Za-z0-9._:-]*").matches(value)

internal fun validBase64UrlToken(value: String, minimum: Int, maximum: Int): Boolean =
    value.length in minimum..maximum && Regex("[A-Za-z0-9_-]+").matches(value)

internal fun Long.toIntExact(): Int = Math.toIntExact(this)

/**
 * Masking with 0xff maps negative bytes into 0..255, so byte -1 becomes "ff"; every byte yields
 * two lowercase digits.
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * The lower bound is inclusive and the upper is exclusive, so 0 and negative values are rejected.
 */
internal fun validRadioId(value: Int): Boolean = value in 1 until 16776416
