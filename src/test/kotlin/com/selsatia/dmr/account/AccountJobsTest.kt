/*
 * End-to-end tests drive MainActivity through the shared MainActivityStartTest helper while
 * LinkdAccountApiClient plays everyone else on the account API. A typical test signs Alice up on
 * screen, which also sets decor, the view all later UI helpers search. Other accounts are made
 * with direct client calls, and the test then waits on the screen (decor.await) or on view-model
 * state (awaitState) until both sides agree. Each test instance carries its own random tag, so
 * names and e-mails never clash between tests. Bob's business account is cached in bobPerson, so
 * bob() signs him up only once per test.
 */
package com.selsatia.dmr.account

import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.selsatia.dmr.MainActivity
import com.selsatia.dmr.MainActivityStartTest
import com.selsatia.dmr.callAlertSend
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdCallAlertState
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioTransport
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Test
import com.selsatia.dmr.feature.cellular.OperationsEmergencyRequest
import com.selsatia.dmr.feature.cellular.OperationsPriority
import android.Manifest
import android.view.MotionEvent
import android.app.Notification
import android.app.NotificationManager
import com.selsatia.dmr.feature.cellular.OperationsIncidentStatus
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import voiceservice.VoiceServiceRoom
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The account jobs from the start (MainActivity under LinkdDmrApplication) against the account API
 * stand-in that the test run starts (stubs/account-api) and the media server stand-in
 * (stubs/voice-service). The app's user signs up with the server's
 * invitation; the other people in a group use their own phones, here the app's client.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp")
class AccountJobsTest {
    /**
     * Owns the activity and the radio module; the helpers enter its scope with with(start) to
     * reach its decor extensions such as click, await and touch.
     */
    private val start = MainActivityStartTest()
    private val tag = UUID.randomUUID().toString().take(8)
    /**
     * Read at construction, so a missing property fails every test before it runs, with the
     * message given here.
     */
    private val serverInvite = checkNotNull(System.getProperty("accounts.example.signupInvite")) { "the account API stand-in is not running" }
    /**
     * May be null; it is passed unchecked wherever a business invitation is entered or accepted.
     */
    private val businessInvite = System.getProperty("accounts.example.businessInvite")
    private val client = LinkdAccountApiClient()
    /**
     * A getter rather than a stored value, so it always reads whatever activity start currently
     * holds.
     */
    private val activity: MainActivity get() = start.activity
    /**
     * Assigned only by signUp with fresh = true; any UI helper that runs before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var decor: View
    /**
     * ViewModelProvider returns the instance already kept in the activity's ViewModelStore, so
     * each read sees the same AccountViewModel the screen uses.
     */
    private val account: AccountViewModel get() = ViewModelProvider(start.activity)[AccountViewModel::class.java]

    /** Someone else, on their own phone. */
    private class Person(val email: String, val auth: AccountAuthenticationResult) {
        val token: String get() = auth.session.token
        val id: String get() = auth.session.user.id
    }

    @Before
    fun installKeyStore() = start.installKeyStore()

    @After
    fun closeActivity() {
        start.closeActivity()
        start.stopModule()
    }

    @Test
    fun signUpWithTheServersInvitation() = with(start) {
        signUp("alice")
        // After sign-up the account screen shows the display name, the device list and the
        // device-removal action together.
        assertTrue(decor.shows("Alice") && decor.shows("REGISTERED DEVICES") && decor.shows("REMOVE & SIGN OUT"))
    }

    @Test
    fun signOutThenSignInAgainAfterAWrongPasswordIsRefused() = with(start) {
        val email = signUp("alice")
        decor.click("SIGN OUT")
        decor.await("Signed out.")
        decor.click("SIGN IN")
        decor.setText("Email", email)
        decor.setText("Password", "not the password")
        decor.click("SIGN IN")
        // The client streams its request body, so the JDK keeps no body of a 401: the app says its own.
        decor.await("The LinkdDMR account service could not complete this request.")
        decor.setText("Password", PASSWORD)
        decor.click("SIGN IN")
        decor.await("Signed in.")
    }

    @Test
    fun anotherRegisteredDeviceIsListedAndRemoved() = with(start) {
        val email = signUp("alice")
        // A second device of the same account, signed in directly through the client, so only
        // REFRESH can make the app see it.
        val tablet = runBlocking { client.signIn(email, PASSWORD, registration("Tablet")) }
        decor.click("REFRESH")
        decor.await("Tablet")
        decor.click("REMOVE")
        decor.await("Device removed.")
        assertFalse(decor.shows("Tablet"))
        // The removed device's session ended with it.
        val refused = runCatching { runBlocking { client.currentUser(tablet.session.token) } }.exceptionOrNull() as AccountApiException
        assertEquals("SESSION_EXPIRED", refused.code)
    }

    @Test
    fun aPrivateTalkgroupIsCreated() = with(start) {
        signUp("alice")
        createGroup("Ops")
        // The creator is the group's only member and its owner.
        assertTrue(decor.shows("1 members • OWNER"))
    }

    @Test
    fun anInviteMadeIsAcceptedByASecondAccountAndMembersAreListed() = with(start) {
        signUp("alice")
        createGroup("Ops")
        // The invite is bound to Bob's address; signUp then runs with fresh = false on the same
        // activity after sign-out.
        val link = invite("bob.$tag@example.com")
        decor.click("SIGN OUT")
        decor.await("Signed out.")
        signUp("bob", fresh = false)
        decor.setText("Invitation token or link", link)
        decor.click("JOIN GROUP")
        decor.await("Ops $tag joined.")
        // The screen keeps MANAGE GROUP open from Alice's visit.
        if (!decor.shows("HIDE")) decor.click("MANAGE GROUP")
        decor.await("Alice · OWNER")
        assertTrue(decor.shows("Bob · MEMBER"))
    }

    @Test
    fun aMembersRoleIsChanged() = with(start) {
        ownerWithMember()
        // Bob is the only non-owner row, so the role control acts on him.
        decor.click("MAKE MODERATOR")
        decor.await("Role updated.")
        assertTrue(decor.shows("Bob · MODERATOR"))
        decor.click("DISMISS")
        // DISMISS clears the status message from the screen.
        assertFalse(decor.shows("Role updated."))
    }

    @Test
    fun aMemberIsRemoved() = with(start) {
        val (_, bob) = ownerWithMember()
        decor.click("REMOVE")
        decor.await("Member removed.")
        assertFalse(decor.shows("Bob · MEMBER"))
        // Checked from Bob's own session: after removal he belongs to no talkgroup.
        assertTrue(runBlocking { client.listTalkgroups(bob.token) }.isEmpty())
    }

    @Test
    fun aJoinedTalkgroupIsLeft() = with(start) {
        val email = signUp("alice")
        val bob = person("bob")
        val crew = runBlocking { client.createTalkgroup(bob.token, "Crew $tag", null) }
        // Bob owns the group and invites Alice's e-mail, so Alice joins as a MEMBER from the token
        // alone.
        val invite = runBlocking { client.createInvite(bob.token, crew.id, email, LinkdTalkgroupRole.MEMBER, 24, 1) }
        decor.setText("Invitation token or link", invite.token)
        decor.click("JOIN GROUP")
        decor.await("Crew $tag joined.")
        // Joining leaves the view model busy for a while, and its buttons stay disabled until it
        // is done.
        awaitState { !account.state.value.busy }
        decor.click("LEAVE TALKGROUP")
        decor.await("Talkgroup left.")
        assertFalse(decor.shows("Crew $tag"))
        // Read from Bob's side: only he is left in the group.
        assertEquals(listOf("Bob"), runBlocking { client.listMembers(bob.token, crew.id) }.map { it.displayName })
    }

    @Test
    fun selectingATalkgroupMovesCellularAccessToIt() = with(start) {
        signUp("alice")
        createGroup("Ops")
        createGroup("Crew")
        // Found by name in state, because Crew was created last and Ops must be chosen explicitly.
        val ops = account.state.value.talkgroups.first { it.name == "Ops $tag" }
        clickIn("Ops $tag", "OPEN")
        // The cellular authorization follows the opened card, not the most recently created group.
        awaitState { account.cellularAuthorization.value?.talkgroupId == ops.id }
        assertEquals(ops.id, account.state.value.selectedTalkgroupId)
    }

    @Test
    fun presenceAndRosterAreShown() {
        val (groupId, bob) = ownerWithMember()
        runBlocking { client.updatePresence(bob.token, groupId, LinkdPresenceStatus.ONLINE, LinkdRadioTransport.CELLULAR) }
        // Launched on Dispatchers.Main, which is the main looper that awaitState drains with
        // idle(); the job is cancelled once the roster has arrived.
        val directory = CoroutineScope(Dispatchers.Main).launch { account.maintainRadioDirectory(groupId) }
        awaitState { account.state.value.roster?.members?.size == 2 }
        directory.cancel()
        val presence = account.state.value.roster!!.members.associate { it.identity.displayName to it.presence.status }
        // Only Bob posted presence, so Alice, who never connected, stays OFFLINE.
        assertEquals(mapOf("Alice" to LinkdPresenceStatus.OFFLINE, "Bob" to LinkdPresenceStatus.ONLINE), presence)
    }

    @Test
    fun aCallAlertSentToAMemberIsAnswered() {
        val (groupId, bob) = ownerWithMember()
        runBlocking { client.updatePresence(bob.token, groupId, LinkdPresenceStatus.ONLINE, LinkdRadioTransport.CELLULAR) }
        // callAlertSend(account) yields a sender that is invoked with Bob's user id.
        callAlertSend(account)(bob.id)
        awaitState { account.state.value.callAlerts?.alerts?.size == 1 }
        val alert = runBlocking { client.listCallAlerts(bob.token, groupId) }.alerts.single()
        assertEquals("Alice" to LinkdCallAlertState.PENDING, alert.sender.displayName to alert.state)
        // Bob answers from his phone; only a running directory loop brings the new state into
        // Alice's view.
        runBlocking { client.respondToCallAlert(bob.token, groupId, alert.id, AccountCallAlertDecision.ACCEPT) }
        val directory = CoroutineScope(Dispatchers.Main).launch { account.maintainRadioDirectory(groupId) }
        awaitState { account.state.value.callAlerts?.alerts?.single()?.state == LinkdCallAlertState.ACCEPTED }
        directory.cancel()
    }

    @Test
    fun aMemberHeardOnTheRadioIsRungFromLastHeard() = with(start) {
        runAsTheHandset()
        val (groupId, bob) = ownerWithMember()
        runBlocking { client.updatePresence(bob.token, groupId, LinkdPresenceStatus.ONLINE, LinkdRadioTransport.CELLULAR) }
        // Uses the same number as the source ID of the radio call received below, which lets the
        // HEARD list match it to Bob's profile.
        setRfDmrIdOnThePortal(bob, 3_100_456)
        // The radio home keeps the selected talkgroup's directory.
        decor.back()
        decor.back()
        awaitState { account.state.value.roster?.members?.any { it.identity.rfDmrId == 3_100_456 } == true }
        // Call history must be on so the received call appears under HEARD.
        decor.keepCallHistory()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        awaitState { module.channel != null }
        // Simulates a 1.5 s call from that source on talkgroup 9.
        assertTrue(module.receiveCall(sourceId = 3_100_456, talkgroup = 9, durationMs = 1_500))
        decor.click("HEARD")
        awaitState { decor.nodes().any { it.text()?.startsWith("RING PROFILE MATCH • Bob") == true } }
        // The matching text node itself is not clickable, so the walk goes up to the nearest
        // ancestor with an OnClick action; the last match is used.
        generateSequence(decor.nodes().last { it.text()?.startsWith("RING PROFILE MATCH • Bob") == true }) { it.parent }
            .first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        // The ring becomes a call alert from Alice in Bob's list.
        awaitState { runBlocking { client.listCallAlerts(bob.token, groupId) }.alerts.any { it.sender.displayName == "Alice" } }
    }

    @Test
    fun theRadioHomeShowsTheDirectoryAndAnIncomingCallAlert() = with(start) {
        val (groupId, bob) = ownerWithMember()
        connectFromTheHome()
        // Connected, Alice's app tells the group she is on the air; Bob posts his own presence from his phone.
        awaitState { onlineFor(bob, groupId, account.state.value.user!!.id) }
        runBlocking { client.updatePresence(bob.token, groupId, LinkdPresenceStatus.ONLINE, LinkdRadioTransport.CELLULAR) }
        // Bob sends a call alert to Alice's user id, with a fresh random UUID as the last
        // argument.
        val fromBob = runBlocking { client.createCallAlert(bob.token, groupId, account.state.value.user!!.id, UUID.randomUUID().toString()) }
        decor.back()
        // The alert shows up once the app is back on the radio home.
        decor.await("SIGNED PRIVATE CALL ALERT")
        decor.click("ACCEPT ALERT")
        // Accepting on screen must reach the server for that same alert id.
        awaitState { runBlocking { client.listCallAlerts(bob.token, groupId) }.alerts.single { it.id == fromBob.id }.state == LinkdCallAlertState.ACCEPTED }
        // The label counts both Alice and Bob as active, so it also confirms that both presences
        // arrived.
        clickButton("LINKD Ops $tag · 2 ACTIVE")
        decor.click("SEND CALL ALERT")
        awaitState { runBlocking { client.listCallAlerts(bob.token, groupId) }.alerts.any { it.sender.displayName == "Alice" } }
    }

    @Test
    fun anAdminActionIsPerformedAndRetried() = with(start) {
        val (groupId, bob) = ownerWithMember()
        // Suspends Bob for 600 seconds with a reason.
        account.performAdminAction(groupId, LinkdAdminActionType.SUSPEND, bob.id, "Off shift", suspendSeconds = 600)
        decor.await("SUSPEND completed. Refreshing roster.")
        // A second action at once is refused for now (429): the app keeps it for an exact retry.
        account.performAdminAction(groupId, LinkdAdminActionType.RESTORE, bob.id, "Back on shift")
        // The refused RESTORE is kept rather than dropped, and state marks it as needing a retry.
        awaitState { account.state.value.adminRecovery?.phase == AccountAdminRecoveryPhase.RETRY_REQUIRED }
        // A real-time wait, not the looper clock, because the refusal comes from the server.
        Thread.sleep(2_000)
        account.retryPendingAdminAction()
        decor.await("Suspension cleared. Cellular access can resume.")
        // A successful retry clears the recovery record completely.
        assertEquals(null, account.state.value.adminRecovery)
    }

    @Test
    fun anEndedSessionIsReportedOnRefresh() = with(start) {
        val email = signUp("alice")
        val phone = account.state.value.devices.single()
        // The tablet signs in to the same account, then removes the phone the app runs on, which
        // ends the app's session on the server.
        val tablet = runBlocking { client.signIn(email, PASSWORD, registration("Tablet")) }
        runBlocking { client.removeDevice(tablet.session.token, phone.id) }
        decor.click("REFRESH")
        decor.await("Your session has ended. Sign in again.")
    }

    @Test
    fun anInviteForAnotherAddressOrAlreadyUsedIsRefused() = with(start) {
        signUp("alice")
        val bob = person("bob")
        val crew = runBlocking { client.createTalkgroup(bob.token, "Crew $tag", null) }
        val forCarol = runBlocking { client.createInvite(bob.token, crew.id, "carol.$tag@example.com", LinkdTalkgroupRole.MEMBER, 24, 1) }
        // The full invite URL is pasted rather than the bare token, and the app still reads it;
        // the refusal is about the e-mail address.
        decor.setText("Invitation token or link", forCarol.inviteUrl)
        decor.click("JOIN GROUP")
        decor.await("This invitation was made for another e-mail address.")
        val carol = person("carol")
        runBlocking { client.acceptInvite(carol.token, forCarol.token) }
        // The first acceptance by Carol succeeds, so the second one must fail with both the code
        // and HTTP 410.
        val used = runCatching { runBlocking { client.acceptInvite(carol.token, forCarol.token) } }.exceptionOrNull() as AccountApiException
        assertEquals("INVITE_USED" to 410, used.code to used.httpStatus)
    }

    @Test
    fun theServersErrorBodyReachesTheCaller() {
        val bob = person("bob")
        // Same e-mail as the existing account, but a new Linkd ID (bob2_...), so only the e-mail
        // conflicts.
        val again = runCatching { runBlocking { client.signUp(serverInvite, bob.email, "bob2_$tag", "Bob", PASSWORD, registration("Phone")) } }
            .exceptionOrNull() as AccountApiException
        assertEquals("EMAIL_TAKEN", again.code)
        assertEquals(409, again.httpStatus)
        // fieldErrors maps each field name to its server message.
        assertEquals(mapOf("email" to "Already registered."), again.fieldErrors)
        assertEquals("An account with this e-mail already exists.", again.message)
    }

    @Test
    fun cellularPttOnABusinessTalkgroupTakesTheFloorAndGivesItBack() = with(start) {
        openBusinessTeam("Patrol North")
        connectCellular()
        // Waiting until Bob's roster shows Alice online ensures her connect finished before she
        // presses.
        awaitState { onlineFor(bob(), teamId("Patrol North"), account.state.value.user!!.id) }
        // The value returned by the down touch is passed back to the matching up touch.
        val pad = decor.touch("Cellular push to talk", MotionEvent.ACTION_DOWN)
        decor.await("TRANSMITTING")
        // Bob's view of the live state names Alice as the current talker while she holds the pad.
        val talker = runBlocking { client.liveState(bob().token, teamId("Patrol North")) }.currentTalker
        assertEquals("Alice", talker?.identity?.displayName)
        decor.touch("Cellular push to talk", MotionEvent.ACTION_UP, pad)
        decor.await("HOLD TO TALK")
        decor.click("DISCONNECT CELLULAR PTT")
        decor.await("DISCONNECTED")
    }

    @Test
    fun aPressWhileAnotherRadioHoldsTheFloorIsRefused() = with(start) {
        openBusinessTeam("Control North")
        connectCellular()
        val bob = bob()
        // Bob gets his own grant and lease for the same team, then takes the floor with a fresh
        // request id.
        val lease = runBlocking { client.createCellularLiveKitGrant(bob.token, bob.auth.device.id, teamId("Control North")) }.authorizationLease
        val floor = runBlocking { client.requestCellularFloor(bob.token, lease.id, UUID.randomUUID().toString()) }
        val pad = decor.touch("Cellular push to talk", MotionEvent.ACTION_DOWN)
        // About half a second of polling, with the looper drained each time; TRANSMITTING must
        // never appear while Bob holds the floor.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); assertFalse(decor.shows("TRANSMITTING")) }
        decor.touch("Cellular push to talk", MotionEvent.ACTION_UP, pad)
        // Alice's press did not take the floor away from Bob.
        assertEquals("Bob", runBlocking { client.liveState(bob.token, teamId("Control North")) }.currentTalker?.identity?.displayName)
        // Once Bob lets go, the same press takes the floor.
        runBlocking { client.releaseCellularFloor(bob.token, lease.id, floor.id) }
        val again = decor.touch("Cellular push to talk", MotionEvent.ACTION_DOWN)
        decor.await("TRANSMITTING")
        decor.touch("Cellular push to talk", MotionEvent.ACTION_UP, again)
        decor.await("HOLD TO TALK")
    }

    @Test
    fun aSuspensionEndsTheCellularLeaseAndTheConnection() = with(start) {
        val email = signUp("alice")
        val bob = person("bob")
        val crew = runBlocking { client.createTalkgroup(bob.token, "Crew $tag", null) }
        decor.setText("Invitation token or link", runBlocking { client.createInvite(bob.token, crew.id, email, LinkdTalkgroupRole.MEMBER, 24, 1) }.token)
        decor.click("JOIN GROUP")
        decor.await("Crew $tag joined.")
        clickIn("Crew $tag", "OPEN")
        // Opening Crew moves cellular authorization there before connecting from the home.
        awaitState { account.cellularAuthorization.value?.talkgroupId == crew.id }
        connectFromTheHome()
        // Bob, the group's owner, suspends Alice from his phone: her next lease refresh is refused as expired.
        runBlocking { client.performAdminAction(bob.token, crew.id, UUID.randomUUID().toString(), LinkdAdminActionType.SUSPEND, account.state.value.user!!.id, "Off shift", 600, null) }
        decor.await("DISCONNECTED")
        // The status holds the server's revocation code, not a generic error.
        awaitState { account.cellularMediaStatus.value.failureCode == "ACCOUNT_CELLULAR_AUTHORIZATION_REVOKED" }
    }

    @Test
    fun aBusinessInvitationIsAcceptedAndATeamOnAnotherSiteOpened() = with(start) {
        openBusinessTeam("Patrol South", site = "South Quay")
        // Opening a team on another site also selects its cellular talkgroup.
        assertEquals(teamId("Patrol South"), account.state.value.selectedTalkgroupId)
    }

    @Test
    fun operationsStatusAndCheckInPlanAreSet() = with(start) {
        openBusinessTeam("Patrol North")
        decor.await("OPERATIONS V2")
        // BUSY goes through clickButton so that only a clickable control with that exact text is
        // pressed.
        clickButton("BUSY")
        decor.await("MY STATUS: BUSY")
        decor.click("START MANUAL CHECK-IN")
        decor.await("CHECK-IN: CURRENT")
        decor.click("MANUAL CHECK-IN")
        // The plan's manual check-in time is set only after the server answers.
        awaitState { account.operationsV2State.value.ownPlans.single().lastManualCheckInAt != null }
        decor.click("STOP")
        decor.await("START MANUAL CHECK-IN")
    }

    @Test
    fun anIncidentIsAssignedReleasedAndItsTimelineLoaded() = with(start) {
        signUp("alice")
        val bob = bob()
        // single() fails if Bob belongs to any number of organizations other than one.
        val organization = runBlocking { client.listBusinessWorkspaces(bob.token) }.organizations.single()
        // The first department of the first property; its name is reused below to open the same
        // team in the app.
        val team = organization.properties.first().departments.first()
        val lease = runBlocking { client.createCellularLiveKitGrant(bob.token, bob.auth.device.id, team.cellularTalkgroupId) }.authorizationLease
        // Raised by Bob with his own lease, URGENT priority and a fresh random id.
        val request = OperationsEmergencyRequest(organization.id, team.cellularTalkgroupId, lease.id, UUID.randomUUID().toString(), OperationsPriority.URGENT)
        val incident = runBlocking { client.createProfessionalEmergency(bob.token, organization.id, request) }
        // Alice has already signed up above, so she only joins the business.
        openBusinessTeam(team.name, signedUp = true)
        // Assignment buttons are labelled with the first eight characters of the assignee's user
        // id.
        clickButton("ASSIGN ${bob.id.take(8)}")
        decor.await("RELEASE ${bob.id.take(8)}")
        clickButton("RELEASE ${bob.id.take(8)}")
        // Waits on the snapshot for the released state rather than on the screen text.
        awaitState { account.operationsV2State.value.snapshot?.incidents?.single { it.id == incident.id }?.assignments?.single()?.state?.name == "RELEASED" }
        // The organization's newest incident comes last.
        decor.click("LOAD NON-MESSAGE TIMELINE")
        awaitState { account.operationsV2State.value.timelines[incident.id]?.size == 2 }
        // Exactly two events, in order: the assignment, then its release.
        assertEquals(listOf("ASSIGNMENT_ASSIGNED", "ASSIGNMENT_RELEASED"), account.operationsV2State.value.timelines.getValue(incident.id).map { it.eventType.name })
    }

    @Test
    fun cj1ControlsRefuseTheUntrustedConfigurationRejectItAndReport() = with(start) {
        joinBusiness()
        openSettings()
        // One signed configuration is waiting when the settings open.
        awaitState { account.cj1FeatureControlState.value.snapshot?.pendingSignedConfigurations?.size == 1 }
        decor.click("VERIFY & APPLY NEXT SIGNED CONFIGURATION")
        // The app trusts no signing key: the configuration is refused and stays pending.
        decor.await("The request could not be completed.")
        assertEquals(1, account.cj1FeatureControlState.value.snapshot!!.pendingSignedConfigurations.size)
        decor.click("REJECT NEXT CONFIGURATION")
        decor.await("Signed configuration rejected.")
        // Nothing was applied, so there is nothing to roll back to.
        assertTrue(disabled("ROLL BACK LAST SIGNED CONFIGURATION"))
        decor.click("REPORT STATE")
        decor.await("CJ-1 state reported.")
        // The diagnostic policy is loaded before the send action is used.
        decor.click("DIAGNOSTIC POLICY")
        decor.click("SEND SAFE DIAGNOSTICS")
        decor.await("Privacy-safe diagnostics accepted.")
    }

    @Test
    fun diagnosticsAreNotSentWhileThePolicyForbidsThem() = with(start) {
        joinBusiness()
        openSettings()
        // Without DIAGNOSTIC POLICY being loaded, the send control stays disabled.
        assertTrue(disabled("SEND SAFE DIAGNOSTICS"))
    }

    @Test
    fun aReceiptWhoseSendFailedIsSentAgainByRetry() = with(start) {
        joinBusiness()
        openSettings()
        awaitState { account.cj1FeatureControlState.value.snapshot?.pendingSignedConfigurations?.size == 1 }
        // While offline the rejection is recorded, but its receipt cannot be sent, so the state
        // keeps it as pending once no operation is busy.
        offline {
            decor.click("REJECT NEXT CONFIGURATION")
            awaitState { account.cj1FeatureControlState.value.let { it.busyOperation == null && it.pendingConfigurationReceipt != null } }
        }
        // Back online, the retry sends the kept receipt and reports the rejection.
        decor.click("RETRY CONFIGURATION RECEIPT")
        decor.await("Signed configuration rejected.")
        // The retry control disappears once no receipt is pending.
        assertFalse(decor.shows("RETRY CONFIGURATION RECEIPT"))
    }

    @Test
    fun anEmergencyHeldLongEnoughIsRaisedThenAcknowledgedAndResolved() = with(start) {
        signUp("alice")
        // Cancels RAISED or ACKNOWLEDGED emergencies left in the organization, so the only open
        // one is Alice's.
        closeOpenEmergencies()
        openBusinessTeam("Patrol South", site = "South Quay", signedUp = true)
        connectCellular()
        // First a press shorter than the hold, which is cancelled and sends nothing; then a hold long enough.
        repeat(2) {
            decor.await("RAISE EMERGENCY")
            decor.click("RAISE EMERGENCY")
            decor.await("CONFIRM Patrol South")
            decor.click("CONFIRM Patrol South")
            // 900 ms on the first pass and 2000 ms on the second, both on the looper clock through
            // hold.
            hold("Hold to send emergency", if (it == 0) 900 else 2_000)
        }
        decor.await("ROUTINE • RAISED • Patrol South")
        decor.click("ACK")
        decor.await("ROUTINE • ACKNOWLEDGED • Patrol South")
        decor.click("RESOLVE")
        decor.await("ROUTINE • RESOLVED • Patrol South")
        // Exactly one incident raised by Alice proves the short first hold sent nothing.
        assertEquals(1, account.operationsState.value.incidents.count { it.raisedByCurrentUser })
    }

    @Test
    fun incomingCellularAudioIsArchivedForTheTalkgroup() = with(start) {
        openBusinessTeam("Control South", site = "South Quay")
        connectCellular()
        val bob = bob()
        val team = teamId("Control South")
        // Bob talks from his own phone.
        val grant = runBlocking { client.createCellularLiveKitGrant(bob.token, bob.auth.device.id, team) }
        // Bob's phone joins the media room with his own grant.
        val phone = VoiceServiceRoom()
        runBlocking { phone.connect(grant.serverUrl.toString(), grant.token) }
        // Bob takes the floor before his microphone is enabled.
        runBlocking { client.requestCellularFloor(bob.token, grant.authorizationLease.id, UUID.randomUUID().toString()) }
        assertTrue(runBlocking { phone.setMicrophoneEnabled(true) })
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        awaitState {
            // Speaking happens inside the polled condition, so audio keeps flowing until the
            // recording notice appears; the bytes repeat 0 through 49.
            phone.speak(ByteArray(9_600) { (it % 50).toByte() })
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Recording incoming audio" }
        }
        runBlocking { phone.setMicrophoneEnabled(false) }
        phone.release()
        // Alice's own device id, used to tell her archive apart from any other.
        val device = account.state.value.devices.single { it.current }.id
        // The archive must come from Alice's device and be marked as cellular.
        awaitState { archivesOnThePortal(bob, team).any { it.getString("receiverDeviceId") == device && it.getString("source") == "cellular" } }
    }

    /** Starts the app, opens the account screen from the settings and signs up there; returns the e-mail. */
    private fun signUp(name: String, fresh: Boolean = true): String = with(start) {
        if (fresh) {
            // Only a fresh sign-up starts the activity and sets decor; otherwise the current
            // screen is reused.
            decor = setUp(startActivity())
            decor.click("SETTINGS")
            decor.await("Account")
            decor.click("Account")
        }
        val email = "$name.$tag@example.com"
        decor.await("SIGN UP")
        // When the form fields are not shown yet, this click opens the form, and the SIGN UP click
        // below submits it.
        if (!decor.shows("Unique Linkd ID")) decor.click("SIGN UP")
        decor.setText("Email", email)
        decor.setText("Unique Linkd ID", "${name}_$tag")
        // "alice" becomes "Alice", the name the other tests look for.
        decor.setText("Display name", name.replaceFirstChar(Char::uppercase))
        decor.setText("Group invitation (optional)", serverInvite)
        decor.setText("Password", PASSWORD)
        decor.click("SIGN UP")
        decor.await("Account created.")
        email
    }

    private fun createGroup(name: String) = with(start) {
        // The group form stays disabled while the view model is busy.
        awaitState { !account.state.value.busy }
        decor.setText("Group name", "$name $tag")
        decor.click("CREATE GROUP")
        decor.await("$name $tag created.")
    }

    /** Makes a one-use invite in the open group's MANAGE GROUP; returns the link shown. */
    private fun invite(email: String): String = with(start) {
        decor.click("MANAGE GROUP")
        decor.setText("Member email", email)
        decor.click("CREATE ONE-USE INVITE")
        decor.await("Invitation created. Share it only with the intended person.")
        // Picks the first on-screen text that starts with the invite-link prefix; it throws if no
        // such link is shown.
        decor.nodes().firstNotNullOf { node -> node.text()?.takeIf { it.startsWith("https://signup.example/signup#invite=") } }
    }

    /** Alice, the app's user, owns a group that Bob joined from his phone; opened again, MANAGE GROUP lists them. */
    private fun ownerWithMember(): Pair<String, Person> = with(start) {
        signUp("alice")
        createGroup("Ops")
        val bob = person("bob")
        // Bob accepts through the client with the token taken from the shown link; the result's id
        // is the group id.
        val groupId = runBlocking { client.acceptInvite(bob.token, extractInviteToken(invite(bob.email))) }.id
        // Reopening the card reloads its members, so Bob appears.
        clickIn("Ops $tag", "OPEN")
        decor.await("Bob · MEMBER")
        groupId to bob
    }

    /** Whether [person]'s phone lists [userId] online in the talkgroup's roster. */
    private fun onlineFor(person: Person, talkgroupId: String, userId: String): Boolean =
        runBlocking { client.listRoster(person.token, talkgroupId) }.members.any { it.identity.userId == userId && it.presence.status == LinkdPresenceStatus.ONLINE }

    /** The account portal (not the app) sets a user's RF DMR profile ID. */
    private fun setRfDmrIdOnThePortal(person: Person, rfDmrId: Int) {
        // PUT of {"rfDmrId": n} with Bob's bearer token; any status other than 200 fails the test.
        val request = HttpRequest.newBuilder(URI("https://accounts.example/portal/profile/rf-dmr-id"))
            .header("Authorization", "Bearer ${person.token}")
            .header("Accept", "application/json").header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString(JSONObject().put("rfDmrId", rfDmrId).toString())).build()
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode())
    }

    /**
     * Caches Bob for this test instance, since signing up his e-mail a second time would be
     * refused as EMAIL_TAKEN.
     */
    private var bobPerson: Person? = null

    /** Bob, a colleague in the same organization on his own phone. */
    private fun bob(): Person = bobPerson ?: person("bob").also { bob ->
        runBlocking { client.acceptBusinessInvitation(bob.token, businessInvite) }
        bobPerson = bob
    }

    private fun teamId(team: String): String =
        account.state.value.business.organizations.flatMap { it.properties }.flatMap { it.departments }.first { it.name == team }.cellularTalkgroupId

    /** Alice joins the organization from the business screen with its invitation. */
    private fun joinBusiness(signedUp: Boolean = false) = with(start) {
        if (!signedUp) signUp("alice")
        // Granted through the shadow application so that later audio and notification use does not
        // stop at a permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        decor.click("OPEN BUSINESS WORKSPACES")
        decor.await("ENTER INVITATION")
        decor.click("ENTER INVITATION")
        decor.setText("Single-use invitation", businessInvite)
        decor.click("JOIN")
        decor.await("Business workspace joined.")
    }

    /** ... then opens [team]'s channel on [site]: the cellular route. */
    private fun openBusinessTeam(team: String, site: String? = null, signedUp: Boolean = false) = with(start) {
        joinBusiness(signedUp)
        // The site chip is clicked, then its heading awaited; the two labels use different
        // separators.
        site?.let { decor.click("SITE • $it"); decor.await("SITE | $it") }
        clickIn(team, "OPEN")
        // Opened once the app has loaded the team's radio capabilities and authorized cellular PTT there.
        awaitState { account.cellularAuthorization.value?.talkgroupId == teamId(team) }
        decor.await("CONNECT")
    }

    /** From the business screen back to the radio home, then its settings. */
    private fun openSettings() = with(start) {
        // Each back press is followed by draining the main looper so that the screen change is
        // applied before the next one.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed(); shadowOf(Looper.getMainLooper()).idle() }
        decor.await("REPORT STATE")
    }

    /** Connects cellular PTT; the start's wait runs the radio service as the system would start it. */
    private fun connectCellular() = with(start) {
        // CONNECT goes through clickButton because the PTT pad can show the same text.
        clickButton("CONNECT")
        decor.await("HOLD TO TALK")
    }

    /** From the account screen back to the radio home, whose CELLULAR route connects cellular PTT. */
    private fun connectFromTheHome() = with(start) {
        // Only notifications are granted here; audio is not.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        decor.back()
        decor.back()
        decor.click("CELLULAR")
        connectCellular()
    }

    /** Clicks the button labelled [text] (the PTT pad may show the same label). */
    private fun clickButton(text: String) = with(start) {
        decor.await(text)
        // For each node with exactly this text, climbs to its nearest clickable ancestor and takes
        // the first one found; the action is then invoked and the looper drained.
        decor.nodes().filter { it.text() == text }.firstNotNullOf { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun person(name: String): Person = runBlocking {
        val email = "$name.$tag@example.com"
        // Signs up through the client with the server invitation; the Linkd ID is name_tag and the
        // display name is capitalized.
        Person(email, client.signUp(serverInvite, email, "${name}_$tag", name.replaceFirstChar(Char::uppercase), PASSWORD, registration("$name's phone")))
    }

    /**
     * Each registration gets a new random device id, so every sign-in counts as a separate device.
     */
    private fun registration(name: String) = AccountDeviceRegistration(UUID.randomUUID().toString(), name, appVersion = "1.0")

    /**
     * Joins multiple text entries with the default ", ", so ["A", "B"] reads "A, B"; null when the
     * node has no text.
     */
    private fun SemanticsNode.text(): String? = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /** Clicks [button] in the card that shows [title]. */
    private fun clickIn(title: String, button: String) = with(start) {
        awaitState { !account.state.value.busy } // the screen's buttons stay disabled while busy
        // From the node titled title, climbs ancestors until one has a child, or a child's child,
        // with the button text. For a card "Ops 1a2b3c4d" that is its OPEN button.
        val target = decor.nodes().filter { it.text() == title }.firstNotNullOf { node ->
            generateSequence(node) { it.parent }.firstNotNullOfOrNull { card -> card.children.firstOrNull { it.text() == button || it.children.any { child -> child.text() == button } } }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitState(done: () -> Boolean) {
        // Polls every 50 ms for up to 10 s, draining the main looper between checks.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Evaluates done once more, so a condition that becomes true right at the deadline still
        // passes; any side effects in done run again too.
        assertTrue(done())
    }

    /** Holds a finger on the node described [description] while [millis] pass on the app's clock. */
    private fun hold(description: String, millis: Long) = with(start) {
        decor.await(description)
        val down = decor.touch(description, MotionEvent.ACTION_DOWN)
        // idleFor advances Robolectric's clock by millis, so the hold length is simulated time,
        // not real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        decor.touch(description, MotionEvent.ACTION_UP, down)
    }

    /** Whether the control that holds [text] is disabled. */
    private fun disabled(text: String): Boolean = with(start) {
        // Uses the last node with that text, then its nearest clickable ancestor, and checks
        // whether it carries the Disabled property.
        SemanticsProperties.Disabled in generateSequence(decor.nodes().last { it.text() == text }) { it.parent }.first { SemanticsActions.OnClick in it.config }.config
    }

    /** Runs [block] while this phone has no network: every connection it opens is refused. */
    private fun offline(block: () -> Unit) {
        // Replaces the process-wide default ProxySelector and restores the saved one in finally,
        // even if block throws.
        val network = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI is sent through an HTTP proxy at the loopback address on port 9.
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), 9)))
            // Connection failures are ignored, so the selector never changes its answer.
            override fun connectFailed(uri: URI?, address: SocketAddress?, failure: IOException?) = Unit
        })
        try { block() } finally { ProxySelector.setDefault(network) }
    }

    /** Emergencies that earlier shifts left open are closed by Bob, a dispatcher of the organization too. */
    private fun closeOpenEmergencies() {
        val bob = bob()
        // Expects exactly one organization for Bob.
        val organization = runBlocking { client.listBusinessWorkspaces(bob.token) }.organizations.single().id
        runBlocking { client.professionalOperationsEmergencies(bob.token, organization) }
            .filter { it.status == OperationsIncidentStatus.RAISED || it.status == OperationsIncidentStatus.ACKNOWLEDGED }
            .forEach { runBlocking { client.professionalEmergencyAction(bob.token, it.id, "cancel") } }
    }

    /** The account portal (not the app) lists a talkgroup's received-audio archives to its members. */
    private fun archivesOnThePortal(person: Person, talkgroupId: String): List<JSONObject> {
        val request = HttpRequest.newBuilder(URI("https://accounts.example/portal/talkgroups/$talkgroupId/incoming-archives"))
            .header("Authorization", "Bearer ${person.token}").header("Accept", "application/json").GET().build()
        // Reads data.archives from the JSON response and turns it into a list of JSON objects, one
        // per archive.
        val archives = JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("data").getJSONArray("archives")
        return (0 until archives.length()).map(archives::getJSONObject)
    }

    private companion object {
        /**
         * Every account made here shares this password; the wrong-password test relies on any
         * other string being refused.
         */
        const val PASSWORD = "correct horse battery"
    }
}
