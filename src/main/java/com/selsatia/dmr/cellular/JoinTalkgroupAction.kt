/*
 * Joins an existing talkgroup and then refreshes the session so it becomes routable. The join
 * response must name the same talkgroup with MEMBERSHIP access. The session is rechecked around
 * the suspended post before entitlements are refreshed and the reloaded directory is published.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTalkgroupDirectoryAccess
import org.json.JSONObject

internal class JoinTalkgroupAction(
    private val talkgroupId: Int,
    private val repository: ProductionCellularTalkgroupRepositoryV1,
) {
    suspend operator fun invoke() {
        requireTalkgroupId(talkgroupId)
        val session = repository.sessions.current().getOrThrow()
        repository.requireExactCurrent(session)
        val payload = JSONObject().put("talkgroupId", talkgroupId)
        val response = repository.client.postDevice("TALKGROUP_JOIN", payload, session).getOrThrow()
            as? JSONObject ?: error("CELLULAR_TALKGROUP_JOIN_RESPONSE_INVALID")
        val joined = repository.parseDirectoryEntry(response, session)
        // A response for another talkgroup, or one granting any access other than MEMBERSHIP, is
        // rejected as substituted.
        if (joined.talkgroupId != talkgroupId ||
            joined.access != CellularTalkgroupDirectoryAccess.MEMBERSHIP) {
            throw IllegalArgumentException("CELLULAR_TALKGROUP_JOIN_RESPONSE_SUBSTITUTED")
        }
        // A session that is no longer exactly current after the post stops the action before any
        // refresh.
        repository.requireExactCurrent(session)
        repository.requireAccepted()
        val next = repository.sessions.refreshMembershipEntitlements(talkgroupId, session).getOrThrow()
        val refreshed = repository.loadDirectory(next)
        require(refreshed.any {
            it.talkgroupId == talkgroupId && it.routableInCurrentSession
        }) { "CELLULAR_TALKGROUP_JOIN_MEMBERSHIP_MISSING" }
        repository.publishReady(next, refreshed, "CELLULAR_TALKGROUP_JOINED_SESSION_REFRESHED")
    }
}
