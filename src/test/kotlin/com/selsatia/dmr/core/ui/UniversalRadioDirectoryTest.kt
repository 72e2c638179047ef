/*
 * Checks universalRadioDirectoryUiState, which turns a roster snapshot into the active and
 * restricted radio lists seen by a given user in a given group. All tests use one fixed roster.
 * The viewer u1 is an admin holding every admin action type, alongside a talking member, an owner,
 * a suspended member, and a restricted subject u9 who is not in the member list. The tests cover
 * ordering, presence labels, which admin actions each row offers, the contents of the restricted
 * list, and what happens when the snapshot belongs to a different group id.
 */
package com.selsatia.dmr.core.ui

import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdAdminActionsCapability
import com.selsatia.dmr.core.model.LinkdCallAlertCapability
import com.selsatia.dmr.core.model.LinkdCallAlertDelivery
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.model.LinkdMemberRestriction
import com.selsatia.dmr.core.model.LinkdMemberRestrictionState
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdPrivateCallingCapability
import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import com.selsatia.dmr.core.model.LinkdRadioIdentity
import com.selsatia.dmr.core.model.LinkdRadioRosterSnapshot
import com.selsatia.dmr.core.model.LinkdRestrictedSubject
import com.selsatia.dmr.core.model.LinkdRosterGroup
import com.selsatia.dmr.core.model.LinkdRosterMember
import com.selsatia.dmr.core.model.LinkdRosterPermissions
import com.selsatia.dmr.core.model.LinkdRosterPresence
import com.selsatia.dmr.core.model.LinkdRosterRole
import com.selsatia.dmr.core.model.LinkdTalkState
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UniversalRadioDirectoryTest {
    /**
     * Private calling is off, and admin actions are enabled for the ADMIN role.
     */
    private val capabilities = LinkdRadioCapabilities(
        roster = true,
        presence = true,
        callAlerts = LinkdCallAlertCapability(true, LinkdCallAlertDelivery.ACTIVE_SESSION_POLL),
        privateCalling = LinkdPrivateCallingCapability(false, "OFF"),
        adminActions = LinkdAdminActionsCapability(true, setOf(LinkdRosterRole.ADMIN)),
    )

    /**
     * The radio id is 100_000_000 + n, so user 1 gets 100000001.
     */
    private fun identity(n: Int) = LinkdRadioIdentity("u$n", "User $n", 100_000_000 + n, null)

    /**
     * Every member is online with an Android badge. Suspended members get a SUSPENDED restriction,
     * and everyone else gets none.
     */
    private fun member(n: Int, role: LinkdRosterRole, talk: LinkdTalkState = LinkdTalkState.LISTENING, suspended: Boolean = false) =
        LinkdRosterMember(
            identity = identity(n),
            role = role,
            presence = LinkdRosterPresence(LinkdPresenceStatus.ONLINE, null),
            talkState = talk,
            deviceBadge = LinkdDeviceBadge.ANDROID,
            restriction = if (suspended) LinkdMemberRestriction(LinkdMemberRestrictionState.SUSPENDED, Instant.EPOCH) else null,
        )

    /**
     * The group's permissions grant every LinkdAdminActionType to the viewing admin. u9 appears
     * only as a restricted subject, not as a member.
     */
    private val roster = LinkdRadioRosterSnapshot(
        snapshotAt = Instant.EPOCH,
        pollAfterMillis = 5_000,
        group = LinkdRosterGroup(
            id = "g1",
            name = "Ops",
            role = LinkdRosterRole.ADMIN,
            permissions = LinkdRosterPermissions(false, LinkdAdminActionType.entries.toSet()),
            restrictedSubjects = listOf(LinkdRestrictedSubject(identity(9), LinkdRosterRole.MEMBER, Instant.EPOCH)),
        ),
        members = listOf(
            member(1, LinkdRosterRole.ADMIN),
            member(2, LinkdRosterRole.MEMBER, talk = LinkdTalkState.TALKING),
            member(3, LinkdRosterRole.OWNER),
            member(4, LinkdRosterRole.MEMBER, suspended = true),
        ),
    )

    @Test
    fun adminActionsOnlyOnOutrankedOthersAndRestoreOnlyWhenSuspended() {
        val state = universalRadioDirectoryUiState("g1", "u1", capabilities, roster)
        val byUser = state.activeRadios.associateBy { it.identity.userId }
        // The talking member u2 is listed first even though it is second in the roster.
        assertEquals("u2", state.activeRadios.first().identity.userId)
        assertEquals("TALKING", byUser.getValue("u2").presenceLabel)
        // The viewer gets no actions on itself, and none on u3, the owner who outranks it.
        assertTrue(byUser.getValue("u1").allowedAdminActions.isEmpty())
        assertTrue(byUser.getValue("u3").allowedAdminActions.isEmpty())
        // Against a plain member the admin gets these four actions in this order. RESTORE is
        // absent because u2 is not suspended.
        assertEquals(
            listOf(LinkdAdminActionType.REMOVE, LinkdAdminActionType.SUSPEND, LinkdAdminActionType.REVOKE_CELLULAR, LinkdAdminActionType.BAN),
            byUser.getValue("u2").allowedAdminActions,
        )
        // RESTORE is offered for the suspended member u4.
        assertTrue(LinkdAdminActionType.RESTORE in byUser.getValue("u4").allowedAdminActions)
    }

    @Test
    fun restrictedListHoldsSuspendedMembersAndBannedSubjects() {
        val restricted = universalRadioDirectoryUiState("g1", "u1", capabilities, roster).restrictedRadios
        // In this roster the suspended member u4 comes before the restricted subject u9. Only u9
        // is marked membershipRestore.
        assertEquals(listOf("u4" to false, "u9" to true), restricted.map { it.identity.userId to it.membershipRestore })
        assertEquals(listOf("SUSPENDED", "BANNED"), restricted.map { it.restrictionLabel })
    }

    @Test
    fun rosterOfAnotherGroupIsIgnored() {
        // The roster belongs to g1, so asking for g2 produces no active radios but still reports
        // the requested group id.
        val state = universalRadioDirectoryUiState("g2", "u1", capabilities, roster)
        assertTrue(state.activeRadios.isEmpty())
        assertEquals("g2", state.groupId)
    }
}
