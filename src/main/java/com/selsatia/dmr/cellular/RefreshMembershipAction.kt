/*
 * Refreshes membership entitlements for one talkgroup without posting a join or create. It then
 * reloads the directory under the refreshed session and publishes it.
 */
package com.selsatia.dmr.cellular

internal class RefreshMembershipAction(
    private val talkgroupId: Int,
    private val repository: ProductionCellularTalkgroupRepositoryV1,
) {
    suspend operator fun invoke() {
        requireTalkgroupId(talkgroupId)
        val session = repository.sessions.current().getOrThrow()
        repository.requireExactCurrent(session)
        val next = repository.sessions.refreshMembershipEntitlements(talkgroupId, session).getOrThrow()
        val refreshed = repository.loadDirectory(next)
        // The action throws rather than publishes when the talkgroup is not routable in the
        // refreshed directory.
        require(refreshed.any {
            it.talkgroupId == talkgroupId && it.routableInCurrentSession
        }) { "CELLULAR_TALKGROUP_MEMBERSHIP_REFRESH_MISSING" }
        repository.publishReady(next, refreshed, "CELLULAR_TALKGROUP_MEMBERSHIP_SESSION_REFRESHED")
    }
}
