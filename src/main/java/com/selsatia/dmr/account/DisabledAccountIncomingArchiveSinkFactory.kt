/*
 * Satisfies AccountIncomingArchiveSinkFactory without reading any of its inputs, so every call
 * returns the same shared sink.
 */
package com.selsatia.dmr.account

import livekit.org.webrtc.AudioTrackSink

class DisabledAccountIncomingArchiveSinkFactory : AccountIncomingArchiveSinkFactory {
    override fun create(
        sessionToken: String,
        authorizationLeaseId: String,
        talkgroupId: String,
        receiverDeviceId: String,
        senderParticipantIdentity: String,
        policy: AccountIncomingArchiveAuthorization,
    ): AudioTrackSink {
        // The policy and identifiers are never consulted, and no per-call sink is built.
        return NoopAccountIncomingArchiveSink
    }
}
