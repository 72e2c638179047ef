/*
 * Pure functions that turn engine communication state, cellular feature-gate status and account or
 * group selection into display strings, tones and visibility flags for the cellular dashboard.
 * cellularDashboardPresentation builds the base record. Its liveConnected flag and
 * connectActionLabel then feed cellularRadioOperatorPresentation,
 * cellularDashboardConnectActionLabel and cellularPttGuidance. Callers should build that record
 * from the same CommunicationState they pass alongside it, or the two views can disagree. Account
 * cellular mode loosens the live-route test and hides legacy sections and requirements. No state
 * is kept between calls; every output comes from the arguments alone.
 */
package com.selsatia.dmr.feature.cellular

import com.selsatia.dmr.core.ui.ProfessionalRadioTone
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.cellular.CellularEmergencyPhase
import com.selsatia.dmr.engine.cellular.CellularExecutionModeV1
import com.selsatia.dmr.engine.cellular.CellularFeatureGateStatus
import com.selsatia.dmr.engine.cellular.CellularGateRequirement
import com.selsatia.dmr.engine.cellular.CellularGateState
import com.selsatia.dmr.engine.cellular.CellularScanPhase
import java.util.Locale

/**
 * Immutable result of cellularDashboardPresentation. connectActionLabel is non-null only while the
 * gate is READY_TO_CONNECT. routeMessage is a fixed sentence when liveConnected and the gate's own
 * message otherwise.
 */
data class CellularDashboardPresentation(
    val ownerTest: Boolean,
    val liveConnected: Boolean,
    val pttEnabled: Boolean,
    val gateHeading: String,
    val connectActionLabel: String?,
    val disconnectActionVisible: Boolean,
    val routeMessage: String,
)

/**
 * Builds the radio-style operator view from the communication state, the
 * dashboard presentation and the selected account group.
 */
internal fun cellularRadioOperatorPresentation(
    state: CommunicationState,
    dashboard: CellularDashboardPresentation,
    selectedGroup: CellularAccountGroupOption?,
    experience: UniversalRadioExperienceUiState,
): CellularRadioOperatorPresentation {
    /**
     * The engine operation wins, and only IDLE looks at the connection. For example, IDLE with
     * CONNECTED or DEGRADED but no live route matches none of the inner branches and shows
     * OFFLINE/NEUTRAL.
     */
    val operation = when (state.operation) {
        CommunicationOperationState.TRANSMITTING -> "TRANSMITTING" to ProfessionalRadioTone.TRANSMIT
        CommunicationOperationState.RECEIVING -> "RECEIVING" to ProfessionalRadioTone.RECEIVE
        CommunicationOperationState.REQUESTING_PTT -> "KEYING" to ProfessionalRadioTone.WARNING
        CommunicationOperationState.SCANNING -> "SCANNING" to ProfessionalRadioTone.PRIMARY
        CommunicationOperationState.RELAYING -> "RELAYING" to ProfessionalRadioTone.RECEIVE
        CommunicationOperationState.ERROR -> "FAULT" to ProfessionalRadioTone.FAULT
        CommunicationOperationState.HANG_TIME -> "LISTENING" to ProfessionalRadioTone.READY
        CommunicationOperationState.IDLE -> when {
            // This DEGRADED test must stay ahead of the plain liveConnected branch, otherwise a
            // degraded live route would show READY.
            state.connection == CommunicationConnectionState.DEGRADED &&
                dashboard.liveConnected -> "DEGRADED" to ProfessionalRadioTone.WARNING
            dashboard.liveConnected -> "READY" to ProfessionalRadioTone.READY
            state.connection == CommunicationConnectionState.CONNECTING ->
                "CONNECTING" to ProfessionalRadioTone.PRIMARY
            state.connection == CommunicationConnectionState.OUT_OF_RANGE ->
                "OUT OF RANGE" to ProfessionalRadioTone.WARNING
            state.connection == CommunicationConnectionState.FAULT ->
                "FAULT" to ProfessionalRadioTone.FAULT
            else -> "OFFLINE" to ProfessionalRadioTone.NEUTRAL
        }
    }

    /**
     * An engine that reports CONNECTED or DEGRADED while the dashboard's route test fails (no
     * radio ID, unverified privacy, blank region or channel) shows VERIFY. Because the when lists
     * every constant with no else, a new connection state will not compile until it is mapped
     * here.
     */
    val connection = when (state.connection) {
        CommunicationConnectionState.CONNECTED ->
            if (dashboard.liveConnected) {
                "READY" to ProfessionalRadioTone.READY
            } else {
                "VERIFY" to ProfessionalRadioTone.WARNING
            }
        CommunicationConnectionState.DEGRADED ->
            if (dashboard.liveConnected) {
                "DEGRADED" to ProfessionalRadioTone.WARNING
            } else {
                "VERIFY" to ProfessionalRadioTone.WARNING
            }
        CommunicationConnectionState.CONNECTING ->
            "CONNECTING" to ProfessionalRadioTone.PRIMARY
        CommunicationConnectionState.OUT_OF_RANGE ->
            "NO SIGNAL" to ProfessionalRadioTone.WARNING
        CommunicationConnectionState.FAULT ->
            "FAULT" to ProfessionalRadioTone.FAULT
        CommunicationConnectionState.DISCONNECTED ->
            "OFFLINE" to ProfessionalRadioTone.NEUTRAL
    }

    /**
     * TRANSMITTING is checked before the live-route test, so the local key-up shows TX even when
     * liveConnected is false. Receiving and a held PTT lock both read as BUSY.
     */
    val txState = when {
        state.operation == CommunicationOperationState.TRANSMITTING ->
            "TX" to ProfessionalRadioTone.TRANSMIT
        !dashboard.liveConnected ->
            "CLOSED" to ProfessionalRadioTone.NEUTRAL
        state.operation == CommunicationOperationState.RECEIVING || state.pttLocked ->
            "BUSY" to ProfessionalRadioTone.RECEIVE
        state.operation == CommunicationOperationState.REQUESTING_PTT ->
            "REQUEST" to ProfessionalRadioTone.WARNING
        else ->
            "OPEN" to ProfessionalRadioTone.READY
    }

    val stateSummary = when (state.operation) {
        CommunicationOperationState.TRANSMITTING ->
            "Your microphone is live to this channel"
        CommunicationOperationState.RECEIVING ->
            experience.currentTalker?.identity?.let { identity ->
                "Receiving ${identity.displayName} • Linkd ID ${identity.linkdRadioId}"
            } ?: "Receiving an authorized channel member"
        CommunicationOperationState.REQUESTING_PTT ->
            "Requesting the one-speaker floor"
        CommunicationOperationState.SCANNING ->
            "Checking authorized Cellular channels"
        CommunicationOperationState.RELAYING ->
            "Relaying live channel audio"
        CommunicationOperationState.ERROR ->
            "Cellular voice is blocked by a reported fault"
        CommunicationOperationState.HANG_TIME ->
            "Listening for the next authorized speaker"
        CommunicationOperationState.IDLE ->
            if (dashboard.liveConnected) "Listening • Channel clear"
            else "Cellular route is not connected"
    }

    /**
     * A null or blank site label becomes "Site". Uppercasing with Locale.ROOT keeps the result the
     * same whatever the device locale is. Example: site "Store" and property "Main St" give "STORE
     * | Main St".
     */
    val businessSiteLabel = selectedGroup?.businessSiteLabel
        ?.takeIf(String::isNotBlank)
        ?: "Site"
    // A business property name turns the zone line into "SITE LABEL | property".
    val zoneLabel = selectedGroup?.businessPropertyName
        ?.takeIf(String::isNotBlank)
        ?.let { propertyName -> "${businessSiteLabel.uppercase(Locale.ROOT)} | $propertyName" }
        ?: "ZONE | MY CHANNELS"
    /**
     * This takes the group's non-blank role, then the experience label. It is null when both are
     * missing or blank, which keeps the role out of the subtitle.
     */
    val role = selectedGroup?.role?.takeIf(String::isNotBlank)
        ?: experience.groupRoleLabel?.takeIf(String::isNotBlank)

    /**
     * Fallbacks apply only to null names. A blank displayName is shown as it stands.
     */
    val channelLabel = selectedGroup?.displayName
        ?: experience.groupName
        ?: "SELECT A CHANNEL"
    /**
     * The business == true test also proves selectedGroup is non-null, which allows the direct
     * access below. A null group or a non-business group is labelled PRIVATE CHANNEL.
     */
    val channelType = if (selectedGroup?.business == true) {
        selectedGroup.businessChannelLabel
            ?.takeIf(String::isNotBlank)
            ?.uppercase(Locale.ROOT)
            ?: "TEAM CHANNEL"
    } else {
        "PRIVATE CHANNEL"
    }
    /**
     * Example: business label "dispatch" with role "Admin" gives "DISPATCH • Admin". A private
     * group with no role gives just "PRIVATE CHANNEL".
     */
    val channelSubtitle = buildList {
        add(channelType)
        if (role != null) add(role)
    }.joinToString(" • ")

    /**
     * Out-of-range metrics show "—" instead of a number. Negative latency and quality outside
     * 0..100 are both treated as missing. The relay region is cut to 18 characters.
     */
    return CellularRadioOperatorPresentation(
        contextLabel = zoneLabel,
        channelName = channelLabel,
        operationLabel = operation.first,
        operationTone = operation.second,
        channelDetail = channelSubtitle,
        activityLine = stateSummary,
        connectionValue = connection.first,
        connectionTone = connection.second,
        floorValue = txState.first,
        floorTone = txState.second,
        activeValue = experience.activeRadioTotal.toString(),
        routeValue = state.relayRegion?.takeIf(String::isNotBlank)?.take(18) ?: "—",
        latencyValue = state.latencyMs?.takeIf { it >= 0L }?.let { "$it ms" } ?: "—",
        qualityValue = state.qualityPercent?.takeIf { it in 0..100 }?.let { "$it%" } ?: "—",
        identityValue = experience.localIdentity?.linkdRadioId?.toString() ?: "SIGN IN",
    )
}

/**
 * Derives the dashboard connection state, labels and detail from the feature gate
 * and the communication state.
 */
internal fun cellularDashboardPresentation(
    gate: CellularFeatureGateStatus,
    state: CommunicationState,
    coordinatorSelected: Boolean,
    accountCellularMode: Boolean = false,
): CellularDashboardPresentation {
    // Only OWNER_TEST mode sets this flag. It changes the headings and button label but not the
    // live-route test.
    val ownerTest = gate.executionMode == CellularExecutionModeV1.OWNER_TEST
    // DEGRADED counts as connected for the route test, so a degraded link can still be live.
    val connected = state.connection == CommunicationConnectionState.CONNECTED ||
        state.connection == CommunicationConnectionState.DEGRADED
    // The production route needs a local radio ID, ENCRYPTED_VERIFIED privacy, and a non-blank
    // relay region and channel ID.
    val hasProductionRoute = state.localRadioId != null &&
        state.privacy == CommunicationPrivacyState.ENCRYPTED_VERIFIED &&
        !state.relayRegion.isNullOrBlank() &&
        !state.selectedChannelId.isNullOrBlank()
    val hasPlainAccountRoute = !state.relayRegion.isNullOrBlank() &&
        !state.selectedChannelId.isNullOrBlank()
    // All five conditions must hold. The trailing if picks which route test applies, so in account
    // mode a missing radio ID or unverified privacy does not block liveConnected.
    val liveConnected = coordinatorSelected &&
        state.transport == CommunicationTransport.CELLULAR &&
        gate.state == CellularGateState.AVAILABLE &&
        connected &&
        // Account mode needs only a relay region and channel; otherwise a local
        // radio ID and verified encryption are required as well.
        if (accountCellularMode) hasPlainAccountRoute else hasProductionRoute
    return CellularDashboardPresentation(
        ownerTest = ownerTest,
        liveConnected = liveConnected,
        pttEnabled = liveConnected && !state.pttLocked,
        gateHeading = when (gate.state) {
            // Example: AVAILABLE gate, not live, owner test gives "OWNER TEST AUTHORIZED - NOT
            // CONNECTED". A live route in owner test still warns that production is unavailable.
            CellularGateState.AVAILABLE -> when {
                liveConnected && ownerTest -> "OWNER TEST CONNECTED - PRODUCTION UNAVAILABLE"
                liveConnected -> "CONNECTED"
                ownerTest -> "OWNER TEST AUTHORIZED - NOT CONNECTED"
                else -> "AUTHORIZED - NOT CONNECTED"
            }
            // READY_TO_CONNECT is the only gate state that also yields a connect label, below.
            CellularGateState.READY_TO_CONNECT ->
                if (ownerTest) {
                    "OWNER TEST READY - PRODUCTION UNAVAILABLE"
                } else {
                    "READY TO CONNECT"
                }
            CellularGateState.UNAVAILABLE -> "UNAVAILABLE - VERIFICATION REQUIRED"
            CellularGateState.FAULT -> "FAULT - PTT BLOCKED"
        },
        connectActionLabel = if (gate.state == CellularGateState.READY_TO_CONNECT) {
            // The label changes with owner-test mode but is offered only while the gate is
            // READY_TO_CONNECT. Every other gate state gives null.
            if (ownerTest) "CONNECT OWNER TEST" else "CONNECT CELLULAR PTT"
        } else {
            null
        },
        disconnectActionVisible = liveConnected,
        routeMessage = if (liveConnected) {
            "A live verified cellular route is active."
        } else {
            // When there is no live route, the gate supplies the explanation, so the text depends
            // on whichever gate state blocked it.
            gate.message
        },
    )
}

/**
 * Hides all optional dashboard sections in account cellular mode.
 */
internal fun cellularDashboardContentVisibility(
    accountCellularMode: Boolean,
): CellularDashboardContentVisibility = CellularDashboardContentVisibility(
    legacyOwnerTestCard = !accountCellularMode,
    integratedModules = !accountCellularMode,
    legacyTalkgroupDirectory = !accountCellularMode,
    radioIdMetric = !accountCellularMode,
)

/**
 * In account cellular mode, drops the provisioning-adapter and verified-device-identity
 * requirements from the visible list.
 */
internal fun cellularDashboardVisibleRequirements(
    requirements: Set<CellularGateRequirement>,
    accountCellularMode: Boolean,
): Set<CellularGateRequirement> = if (accountCellularMode) {
    // Set subtraction returns a new set. Requirements that are not present are ignored, and all
    // other requirements stay visible.
    requirements - setOf(
        CellularGateRequirement.PROVISIONING_ADAPTER,
        CellularGateRequirement.VERIFIED_DEVICE_IDENTITY,
    )
} else {
    requirements
}

/**
 * Resolves the connect button label, or null when no connect action applies.
 */
internal fun cellularDashboardConnectActionLabel(
    presentation: CellularDashboardPresentation,
    connection: CommunicationConnectionState,
    accountCellularMode: Boolean,
    selectedAccountGroupId: String?,
    connectInFlight: Boolean,
): String? {
    // In account mode a selected group offers connect while disconnected, even
    // when the gate provides no action label.
    val accountConnectAction =
        accountCellularMode && selectedAccountGroupId != null &&
            connection == CommunicationConnectionState.DISCONNECTED
    // A gate-provided label takes precedence. The account-mode label is used only when the gate
    // gives none, a group ID is selected and the connection is DISCONNECTED.
    val label = presentation.connectActionLabel ?: if (accountConnectAction) {
        "CONNECT CELLULAR PTT"
    } else {
        null
    }
    // The in-flight text replaces only an existing label. A null label stays null, so no button
    // appears during a connect that has no action.
    return if (connectInFlight && label != null) "CHECKING CELLULAR PTT…" else label
}

/**
 * Picks the PTT guidance for the first unmet precondition, in priority order.
 */
internal fun cellularPttGuidance(
    signedInIdentityAvailable: Boolean,
    selectedGroupId: String?,
    microphonePermissionGranted: Boolean,
    radioExperienceErrorCode: String?,
    presentation: CellularDashboardPresentation,
    state: CommunicationState,
    pttHealthEligible: Boolean,
): CellularPttGuidance = when {
    // Branches are tried top to bottom and the first match wins. An active key-up or floor request
    // keeps its guidance even if sign-in, group or microphone checks would fail. Example: signed
    // out, no group and no mic permission gives SIGN IN.
    state.operation == CommunicationOperationState.TRANSMITTING ->
        CellularPttGuidance(
            controlLabel = "TRANSMITTING",
            message = "Your microphone is live to the group. Release PTT to stop.",
            nextAction = CellularPttNextAction.WAIT,
        )
    state.operation == CommunicationOperationState.REQUESTING_PTT ->
        CellularPttGuidance(
            controlLabel = "KEYING",
            message = "Requesting the group floor. Keep holding, or release to cancel.",
            nextAction = CellularPttNextAction.WAIT,
        )
    !signedInIdentityAvailable -> CellularPttGuidance(
        controlLabel = "SIGN IN",
        message = "Sign in to load your Linkd Radio ID and private groups.",
        nextAction = CellularPttNextAction.SIGN_IN,
    )
    // Error codes are matched as exact strings. Any other code, or null, falls through to the
    // later checks.
    radioExperienceErrorCode == "GROUP_SUSPENDED" -> CellularPttGuidance(
        controlLabel = "SUSPENDED",
        message = "Cellular access is suspended. Contact a group owner or admin.",
        nextAction = CellularPttNextAction.CONTACT_MANAGER,
    )
    radioExperienceErrorCode == "GROUP_ACCESS_REVOKED" -> CellularPttGuidance(
        controlLabel = "ACCESS REVOKED",
        message = "Select another group or ask a group owner to restore access.",
        nextAction = CellularPttNextAction.SELECT_GROUP,
    )
    selectedGroupId == null -> CellularPttGuidance(
        controlLabel = "SELECT GROUP",
        message = "Choose a private group before connecting cellular PTT.",
        nextAction = CellularPttNextAction.SELECT_GROUP,
    )
    !microphonePermissionGranted -> CellularPttGuidance(
        controlLabel = "ALLOW MIC",
        message = "Allow microphone access, then press PTT again to transmit.",
        nextAction = CellularPttNextAction.ALLOW_MICROPHONE,
    )
    // Receiving is checked before the live-route test, so a busy channel shows CHANNEL BUSY rather
    // than CONNECT.
    state.operation == CommunicationOperationState.RECEIVING -> CellularPttGuidance(
        controlLabel = "CHANNEL BUSY",
        message = "Wait for the current speaker to release the group floor.",
        nextAction = CellularPttNextAction.WAIT,
    )
    !presentation.liveConnected -> CellularPttGuidance(
        controlLabel = "CONNECT",
        message = "Tap Connect Cellular PTT to join the selected group.",
        nextAction = CellularPttNextAction.CONNECT,
    )
    // The floor lock is reported only after a live route is confirmed. A locked but disconnected
    // dashboard asks to CONNECT.
    state.pttLocked -> CellularPttGuidance(
        controlLabel = "FLOOR BUSY",
        message = "Another radio owns the one-talker floor. Wait and try again.",
        nextAction = CellularPttNextAction.WAIT,
    )
    // Relay health is the last gate. Only when every earlier check passes and health is eligible
    // does the guidance become HOLD TO TALK with no next action.
    !pttHealthEligible -> CellularPttGuidance(
        controlLabel = "CHECKING RELAY",
        message = "PTT is paused while relay health is checked.",
        nextAction = CellularPttNextAction.WAIT,
    )
    else -> CellularPttGuidance(
        controlLabel = "HOLD TO TALK",
        message = "Press and hold. Release to stop transmitting.",
        nextAction = CellularPttNextAction.NONE,
    )
}

/**
 * Maps a scan phase to its display label.
 */
internal fun cellularScanPhaseLabel(phase: CellularScanPhase): String = when (phase) {
    CellularScanPhase.UNAVAILABLE -> "UNAVAILABLE"
    CellularScanPhase.DISCONNECTED -> "DISCONNECTED"
    CellularScanPhase.READY -> "READY"
    CellularScanPhase.STARTING -> "STARTING"
    // SCANNING is the only scan phase whose label differs from its constant name. Every other
    // constant maps to its own name, and the exhaustive when forces new phases to be mapped.
    CellularScanPhase.SCANNING -> "ACTIVE"
    CellularScanPhase.STOPPING -> "STOPPING"
    CellularScanPhase.FAULT -> "FAULT"
}

/**
 * Maps an emergency phase to its display label.
 */
internal fun cellularEmergencyPhaseLabel(phase: CellularEmergencyPhase): String = when (phase) {
    CellularEmergencyPhase.UNAVAILABLE -> "UNAVAILABLE"
    CellularEmergencyPhase.DISCONNECTED -> "DISCONNECTED"
    CellularEmergencyPhase.READY -> "READY"
    CellularEmergencyPhase.SENDING -> "SENDING"
    CellularEmergencyPhase.ACKNOWLEDGED -> "ACKNOWLEDGED"
    // Each emergency phase maps to its own name. As there is no else branch, a new phase will not
    // compile until it gets a label.
    CellularEmergencyPhase.FAULT -> "FAULT"
}
