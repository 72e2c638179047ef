/*
 * Names each outcome a gateway envelope validation can report, from acceptance to each kind of
 * failure.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshGatewayValidationCode {
    ACCEPTED,
    STRUCTURE_INVALID,
    NOT_CURRENT,
    NESTED_ENVELOPE_REJECTED,
    GATEWAY_CHAIN_INVALID,
    SIGNATURE_INVALID,
    CREDENTIAL_BINDING_INVALID,
    SIGNATURE_CHECK_FAILED,
    REPLAYED,
    REPLAY_CACHE_FULL
}
