/*
 * Exposes codec.parseTalkgroups as a function from response bytes to cloud talkgroups.
 */
package com.selsatia.dmr.account

internal class TalkgroupsParser(
    private val codec: AccountJsonCodec,
) : (ByteArray) -> List<LinkdCloudTalkgroup> {
    override fun invoke(bytes: ByteArray): List<LinkdCloudTalkgroup> = codec.parseTalkgroups(bytes)
}
