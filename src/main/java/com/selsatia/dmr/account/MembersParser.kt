/*
 * Exposes codec.parseMembers as a function from response bytes to talkgroup members.
 */
package com.selsatia.dmr.account

internal class MembersParser(
    private val codec: AccountJsonCodec,
) : (ByteArray) -> List<LinkdTalkgroupMember> {
    override fun invoke(bytes: ByteArray): List<LinkdTalkgroupMember> = codec.parseMembers(bytes)
}
