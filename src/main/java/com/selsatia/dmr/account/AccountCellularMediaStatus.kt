/*
 * Holds an immutable snapshot of an account's cellular media session: connection state,
 * authorization and floor leases with expiry instants, talk activity, microphone and playback
 * flags, and failure details. Three predicates test the snapshot against an authorization or
 * context id at a caller-supplied instant. Each predicate requires a matching context and an
 * expiry strictly after that instant.
 */
package com.selsatia.dmr.account

import java.time.Instant

/**
 * The defaults describe a disconnected, unavailable session with no leases.
 */
data class AccountCellularMediaStatus(
    val connection: AccountCellularMediaConnection = AccountCellularMediaConnection.DISCONNECTED,
    val accountContextId: String? = null,
    val talkgroupId: String? = null,
    val talkgroupName: String? = null,
    val authorizationLeaseId: String? = null,
    val authorizationExpiresAt: Instant? = null,
    val floorLeaseId: String? = null,
    val floorExpiresAt: Instant? = null,
    val transmitting: Boolean = false,
    val remoteSpeaking: Boolean = false,
    val participantCount: Int = 0,
    val failureCode: String? = null,
    val serverRevalidationExpiresAt: Instant? = null,
    val phase: AccountCellularMediaPhase = AccountCellularMediaPhase.Unavailable,
    val cellularAvailable: Boolean = false,
    val localMicrophoneEnabled: Boolean = false,
    val localMicrophoneMuted: Boolean? = null,
    val remotePlaying: Boolean = false,
    val publicStatus: AccountLiveFloorStatus = AccountLiveFloorStatus.Unknown,
    /** Host of the media server the room runs on: the account route's relay. */
    val mediaServerHost: String? = null,
) {
    /**
     * True only when READY with a matching context and talkgroup. An expiry equal to now counts as
     * expired, and a null expiry gives false because null == true is false.
     */
    fun hasCurrentGrantFor(
        authorization: AccountCellularAuthorization,
        now: Instant,
    ): Boolean = connection == AccountCellularMediaConnection.READY &&
        accountContextId == authorization.contextId &&
        talkgroupId == authorization.talkgroupId &&
        authorizationLeaseId != null &&
        authorizationExpiresAt?.isAfter(now) == true

    /**
     * Ignores talkgroup and also accepts CONNECTING or RECONNECTING, so a lease still counts while
     * a connection is being set up.
     */
    fun hasCurrentLeaseForContext(contextId: String, now: Instant): Boolean =
        connection in setOf(
            AccountCellularMediaConnection.CONNECTING,
            AccountCellularMediaConnection.READY,
            AccountCellularMediaConnection.RECONNECTING,
        ) &&
            accountContextId == contextId &&
            authorizationLeaseId != null &&
            authorizationExpiresAt?.isAfter(now) == true

    /**
     * Uses the revalidation expiry instead of the authorization lease, and only while CONNECTING
     * or FAULT, so READY yields false.
     */
    fun permitsServerRevalidationFor(
        authorization: AccountCellularAuthorization,
        now: Instant,
    ): Boolean = connection in setOf(
        AccountCellularMediaConnection.CONNECTING,
        AccountCellularMediaConnection.FAULT,
    ) &&
        accountContextId == authorization.contextId &&
        talkgroupId == authorization.talkgroupId &&
        serverRevalidationExpiresAt?.isAfter(now) == true
}
