/*
 * Builds a WebRTC AudioTrackSink from a session token, lease id, talkgroup, receiver device,
 * sender identity and an AccountIncomingArchiveAuthorization policy.
 */
package com.selsatia.dmr.account

import livekit.org.webrtc.AudioTrackSink

internal interface AccountIncomingArchiveSinkFactory {
    fun create(
        sessionToken: String,
        authorizationLeaseId: String,
        talkgroupId: String,
        receiverDeviceId: String,
        senderParticipantIdentity: String,
        policy: AccountIncomingArchiveAuthorization,
    ): AudioTrackSink
}
