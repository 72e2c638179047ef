/*
 * Creates a talkgroup through the device client and then makes it usable in a refreshed session.
 * The request is validated and a create payload is posted under the current session. The returned
 * catalog entry must echo the request before entitlements are refreshed, the directory is reloaded
 * and the result is published. The session is checked with requireExactCurrent both before and
 * after the post.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTalkgroupCreateRequest
import org.json.JSONObject

internal class CreateTalkgroupAction(
    private val request: CellularTalkgroupCreateRequest,
    private val repository: ProductionCellularTalkgroupRepositoryV1,
) {
    suspend operator fun invoke() {
        validateCreateRequest(request)
        val session = repository.sessions.current().getOrThrow()
        repository.requireExactCurrent(session)
        // The policy fields are fixed rather than taken from the request; maximumCallDurationMs is
        // 15 × 60 × 1000 = 900,000 ms.
        val payload = JSONObject()
            .put("talkgroupId", request.talkgroupId)
            .put("name", request.name)
            .put("description", request.description)
            .put("maximumPriority", 0)
            .put("emergencyEnabled", false)
            .put("maximumLeaseMs", 60_000L)
            .put("maximumCallDurationMs", 15L * 60L * 1_000L)
            .put("hangTimeMs", 3_000L)
        val response = repository.client.postDevice("TALKGROUP_CREATE", payload, session).getOrThrow()
            as? JSONObject ?: error("CELLULAR_TALKGROUP_CREATE_RESPONSE_INVALID")
        val created = repository.parseCatalog(response, session.networkId)
        // A different id, name or description in the response aborts the action instead of
        // adopting the server's values.
        if (created.talkgroupId != request.talkgroupId || created.name != request.name ||
            created.description != request.description) {
            throw IllegalArgumentException("CELLULAR_TALKGROUP_CREATE_RESPONSE_SUBSTITUTED")
        }
        repository.requireExactCurrent(session)
        repository.requireAccepted()
        val next = repository.sessions.refreshMembershipEntitlements(
            request.talkgroupId,
            session,
        ).getOrThrow()
        val refreshed = repository.loadDirectory(next)
        // Publishing happens only if the reloaded directory marks the new talkgroup routable under
        // the refreshed session.
        require(refreshed.any {
            it.talkgroupId == request.talkgroupId && it.routableInCurrentSession
        }) { "CELLULAR_TALKGROUP_CREATE_MEMBERSHIP_MISSING" }
        repository.publishReady(next, refreshed, "CELLULAR_TALKGROUP_CREATED_SESSION_REFRESHED")
    }
}
