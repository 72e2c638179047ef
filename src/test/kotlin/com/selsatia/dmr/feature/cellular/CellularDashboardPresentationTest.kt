/*
 * Checks the pure functions that turn a cellular gate status and a CommunicationState into what
 * the dashboard shows: whether the route counts as live, the connect button label and the next
 * guidance step. Two fixtures are shared, an available gate and a connected cellular route with a
 * relay region and a selected channel. Each assertion copies them with one or two fields changed,
 * so the change explains the outcome.
 */
package com.selsatia.dmr.feature.cellular

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.cellular.CellularFeatureGateStatus
import com.selsatia.dmr.engine.cellular.CellularGateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CellularDashboardPresentationTest {
    private val available = CellularFeatureGateStatus(CellularGateState.AVAILABLE, "OK", "Authorized")
    /**
     * It has no local radio id and no verified privacy, so only account mode can treat it as live.
     */
    private val accountRoute = CommunicationState(
        transport = CommunicationTransport.CELLULAR,
        connection = CommunicationConnectionState.CONNECTED,
        relayRegion = "eu-west",
        selectedChannelId = "tg-1",
    )

    @Test
    fun accountModeNeedsOnlyRelayAndChannelWhileProductionAlsoNeedsVerifiedIdentity() {
        // Account mode counts a connected route with a relay and a channel as live; production
        // mode (the default) doesn't.
        assertTrue(cellularDashboardPresentation(available, accountRoute, coordinatorSelected = true, accountCellularMode = true).liveConnected)
        assertFalse(cellularDashboardPresentation(available, accountRoute, coordinatorSelected = true).liveConnected)
        // Adding a local radio id and ENCRYPTED_VERIFIED privacy is enough for production mode to
        // report a live connection.
        val verified = accountRoute.copy(localRadioId = 7, privacy = CommunicationPrivacyState.ENCRYPTED_VERIFIED)
        val live = cellularDashboardPresentation(available, verified, coordinatorSelected = true)
        assertTrue(live.liveConnected)
        assertEquals("CONNECTED", live.gateHeading)
        // Even a verified route isn't live unless the coordinator is selected.
        assertFalse(cellularDashboardPresentation(available, verified, coordinatorSelected = false).liveConnected)
        // A live route with pttLocked still reports PTT as disabled.
        assertFalse(cellularDashboardPresentation(available, verified.copy(pttLocked = true), coordinatorSelected = true).pttEnabled)
        // For a READY_TO_CONNECT gate, the gate's message is passed through as the route message
        // and the connect label is offered.
        val ready = cellularDashboardPresentation(
            available.copy(state = CellularGateState.READY_TO_CONNECT, message = "Connect first"),
            accountRoute.copy(connection = CommunicationConnectionState.DISCONNECTED),
            coordinatorSelected = true,
        )
        assertEquals("CONNECT CELLULAR PTT", ready.connectActionLabel)
        assertEquals("Connect first", ready.routeMessage)
    }

    @Test
    fun connectLabelFallsBackInAccountModeAndReadsCheckingWhileInFlight() {
        val offline = cellularDashboardPresentation(available, accountRoute.copy(connection = CommunicationConnectionState.DISCONNECTED), true, true)
        // The label needs a selected group: with null there is no label, with "tg-1" it reads
        // connect, and while the check is in flight it reads checking.
        assertNull(cellularDashboardConnectActionLabel(offline, CommunicationConnectionState.DISCONNECTED, true, null, false))
        assertEquals("CONNECT CELLULAR PTT", cellularDashboardConnectActionLabel(offline, CommunicationConnectionState.DISCONNECTED, true, "tg-1", false))
        assertEquals("CHECKING CELLULAR PTT…", cellularDashboardConnectActionLabel(offline, CommunicationConnectionState.DISCONNECTED, true, "tg-1", true))
        // Once connected there is no connect label, even while a check is in flight.
        assertNull(cellularDashboardConnectActionLabel(offline, CommunicationConnectionState.CONNECTED, true, "tg-1", true))
    }

    @Test
    fun guidanceReportsTheFirstUnmetStepInOrder() {
        val live = cellularDashboardPresentation(available, accountRoute, true, true)
        // Removing the relay region is what turns the same route into the offline presentation.
        val offline = cellularDashboardPresentation(available, accountRoute.copy(relayRegion = null), true, true)
        // Defaults describe the case where every step is met. Each assertion overrides inputs to
        // show which unmet step is reported first.
        fun guidance(
            signedIn: Boolean = true,
            group: String? = "tg-1",
            microphone: Boolean = true,
            errorCode: String? = null,
            presentation: CellularDashboardPresentation = live,
            state: CommunicationState = accountRoute,
        ) = cellularPttGuidance(signedIn, group, microphone, errorCode, presentation, state, pttHealthEligible = true).nextAction

        assertEquals(CellularPttNextAction.NONE, guidance())
        // A transmission in progress yields WAIT even for a signed-out user, so WAIT is reported
        // ahead of SIGN_IN.
        assertEquals(CellularPttNextAction.WAIT, guidance(signedIn = false, state = accountRoute.copy(operation = CommunicationOperationState.TRANSMITTING)))
        // Signed out with no group reports SIGN_IN before SELECT_GROUP.
        assertEquals(CellularPttNextAction.SIGN_IN, guidance(signedIn = false, group = null))
        // A GROUP_SUSPENDED error code takes precedence over the missing group.
        assertEquals(CellularPttNextAction.CONTACT_MANAGER, guidance(errorCode = "GROUP_SUSPENDED", group = null))
        // Missing group ranks before missing microphone access.
        assertEquals(CellularPttNextAction.SELECT_GROUP, guidance(group = null, microphone = false))
        // Missing microphone ranks before the offline route's CONNECT.
        assertEquals(CellularPttNextAction.ALLOW_MICROPHONE, guidance(microphone = false, presentation = offline))
        // Receiving audio on an offline route reports WAIT rather than CONNECT.
        assertEquals(CellularPttNextAction.WAIT, guidance(presentation = offline, state = accountRoute.copy(operation = CommunicationOperationState.RECEIVING)))
        // pttLocked on an offline route doesn't turn into WAIT; CONNECT still applies.
        assertEquals(CellularPttNextAction.CONNECT, guidance(presentation = offline, state = accountRoute.copy(pttLocked = true)))
        // When live but pttLocked, the push-to-talk control reads FLOOR BUSY.
        assertEquals("FLOOR BUSY", cellularPttGuidance(true, "tg-1", true, null, live, accountRoute.copy(pttLocked = true), true).controlLabel)
    }
}
