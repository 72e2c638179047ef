/*
 * Holds a receive end's call and channel identifiers, authentication envelope identifier and
 * evidence identifier.
 */
package com.selsatia.dmr.engine.mesh

class AuthenticatedMeshReceiveEnd(
    val callId: String,
    val channelId: String,
    val authenticationEnvelopeId: String,
    val verificationEvidenceId: String
)
