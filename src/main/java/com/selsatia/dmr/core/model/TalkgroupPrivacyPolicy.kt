/*
 * Privacy policy choices for a talkgroup; Talkgroup has no default for this.
 */
package com.selsatia.dmr.core.model

enum class TalkgroupPrivacyPolicy {
    RF_CHANNEL_POLICY,
    NETWORK_END_TO_END_REQUIRED
}
