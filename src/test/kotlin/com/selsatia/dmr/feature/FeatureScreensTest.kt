/*
 * Robolectric tests that render Compose feature screens inside one ComponentActivity and drive
 * them through semantics actions rather than simulated touches. Nodes are found by exact text or
 * content description across every window root, so controls in dialog windows can be reached too.
 * OnClick, SetText and RequestFocus actions are invoked directly. The main looper is idled after
 * each action so that recomposition and callbacks finish before assertions run. Each screen gets
 * callback lambdas that append to local lists or bump counters, and the tests assert on those
 * records. Because show replaces the activity content, one test can render a list screen and then
 * an editor.
 */
package com.selsatia.dmr.feature

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.selsatia.dmr.Cj1RadioHomeAction
import com.selsatia.dmr.business.BusinessClientState
import com.selsatia.dmr.business.BusinessDepartment
import com.selsatia.dmr.business.BusinessDisplayLabels
import com.selsatia.dmr.business.BusinessIndustry
import com.selsatia.dmr.business.BusinessOrganization
import com.selsatia.dmr.business.BusinessOrganizationRole
import com.selsatia.dmr.business.BusinessOrganizationStatus
import com.selsatia.dmr.business.BusinessProperty
import com.selsatia.dmr.business.BusinessPropertyRole
import com.selsatia.dmr.business.BusinessScreen
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Cj1DisplayMode
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.ProgrammableButtonSettings
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioCueSettings
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.TalkgroupPrivacyPolicy
import com.selsatia.dmr.core.model.TalkgroupTransport
import com.selsatia.dmr.core.ui.LinkdDmrTheme
import com.selsatia.dmr.feature.cellular.CellularAccountGroupSections
import com.selsatia.dmr.feature.cellular.CellularPttGuidance
import com.selsatia.dmr.feature.cellular.CellularPttNextAction
import com.selsatia.dmr.feature.cellular.CellularScreen
import com.selsatia.dmr.feature.channels.ChannelEditorScreen
import com.selsatia.dmr.feature.channels.ChannelZoneChoice
import com.selsatia.dmr.feature.contacts.ContactsScreen
import com.selsatia.dmr.feature.diagnostics.DiagnosticsScreen
import com.selsatia.dmr.feature.radio.RadioDashboardScreen
import com.selsatia.dmr.feature.radio.RadioDashboardUiState
import com.selsatia.dmr.feature.settings.Cj1FeatureControlActions
import com.selsatia.dmr.feature.settings.Cj1FeatureControlPresentation
import com.selsatia.dmr.feature.settings.SettingsScreen
import com.selsatia.dmr.feature.settings.SystemIntegrationState
import com.selsatia.dmr.feature.talkgroups.TalkgroupEditorScreen
import com.selsatia.dmr.feature.talkgroups.TalkgroupsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Renders the feature screens in an activity and drives them through their semantics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class FeatureScreensTest {
    /**
     * setup() drives the activity through create, start and resume so that setContent can attach a
     * Compose root. A new activity is built for every test instance.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun channelEditorSavesTheEditedChannel() {
        // onSave appends the edited channel and reports Saved, so `single()` below also proves
        // that save ran exactly once.
        val saved = mutableListOf<RadioChannel>()
        show {
            ChannelEditorScreen(
                initial = null,
                zones = listOf(ChannelZoneChoice("zone-1", "Local", 3)),
                contacts = emptyList(),
                rxGroups = emptyList(),
                privacyProfiles = emptyList(),
                capabilities = RadioCapabilities(analogFm = true),
                onCancel = {},
                onSave = { saved += it; EditorSaveResult.Saved },
                onDelete = {},
            )
        }
        setText("Channel name", "Simplex 1")
        setText("RX frequency (MHz)", "446.00625")
        click("Analog FM")
        // The field and mode selections must come before SAVE CHANNEL, because each action idles
        // the looper and the save reads the state recomposed from them.
        click("SAVE CHANNEL")
        val channel = saved.single()
        assertEquals("Simplex 1", channel.name)
        // The MHz text is turned into whole hertz: 446.00625 × 1,000,000 = 446,006,250.
        assertEquals(446_006_250L, channel.rxFrequencyHz)
        assertEquals("zone-1", channel.zoneId)
        // The new channel takes its zone id and position from the zone choice passed in, whose
        // third value is 3.
        assertEquals(3, channel.position)
    }

    @Test
    fun channelEditorRefusesAnInvalidChannel() {
        var saves = 0
        show {
            // Positional arguments, with null capabilities. Only a name is entered, so the missing
            // receive frequency must block save and show a validation message.
            ChannelEditorScreen(null, listOf(ChannelZoneChoice("zone-1", "Local", 0)), emptyList(), emptyList(), emptyList(), null, {}, { saves++; EditorSaveResult.Saved }, {})
        }
        setText("Channel name", "No frequency")
        click("SAVE CHANNEL")
        // onSave never ran, so validation stops the save before the callback.
        assertEquals(0, saves)
        assertTrue(hasText("Receive frequency is required."))
    }

    @Test
    fun contactsSearchShowsOnlyMatchingRows() {
        val contacts = listOf(
            Contact("1", "Alpha Base", 3101, CallType.PRIVATE),
            Contact("2", "Bravo Team", 91, CallType.GROUP),
        )
        show { ContactsScreen(contacts, {}, {}, {}, {}, {}, {}) }
        assertTrue(hasText("Bravo Team"))
        // "310" matches neither name but is a substring of Alpha Base's DMR id 3101. Bravo Team
        // (id 91) drops out of the composed tree.
        setText("Search name, alias or DMR ID", "310")
        assertTrue(hasText("Alpha Base"))
        assertFalse(hasText("Bravo Team"))
    }

    @Test
    fun settingsRadioLockSwitchCallsItsLambda() {
        val locks = mutableListOf<Boolean>()
        // One shared no-op lambda fills every parameterless callback the test doesn't inspect.
        val none = {}
        show {
            SettingsScreen(
                system = SystemIntegrationState(radioServiceRunning = false, appVersion = "test"),
                batteryOptimizationIgnored = false,
                featureControls = Cj1FeatureControlPresentation(),
                featureActions = Cj1FeatureControlActions(none, none, none, none, none, none, none, none, none, none, none, none),
                metadataRetentionPolicy = MetadataRetentionPolicy.THIRTY_DAYS,
                programmableButtons = ProgrammableButtonSettings(),
                radioCueSettings = RadioCueSettings(),
                radioLockEnabled = false,
                displayMode = Cj1DisplayMode.NIGHT,
                onRefreshSystemIntegration = {},
                onApplyActiveChannel = none,
                onUpdateMetadataRetentionPolicy = {},
                onUpdateProgrammableButtonSettings = {},
                onUpdateRadioCueSettings = {},
                onUpdateRadioLockEnabled = { locks += it },
                onUpdateDisplayMode = {},
                onBeginPttCalibration = none,
                onCancelPttCalibration = none,
                onClearPttMapping = none,
                onImportCodeplug = none,
                onDeleteAllLocalData = none,
                onOpen = {},
            )
        }
        // "Radio lock" is a label, not the clickable itself, so click falls through to the first
        // clickable node after it, the switch. With radioLockEnabled false, toggling reports true.
        click("Radio lock")
        assertEquals(listOf(true), locks)
    }

    @Test
    fun dashboardOpensShortcutsAndStopsTheRadioAfterConfirming() {
        val opened = mutableListOf<Cj1RadioHomeAction>()
        var stops = 0
        // The fourth lambda records opened shortcuts and the fifth counts stops.
        show { RadioDashboardScreen(RadioDashboardUiState(), {}, {}, { opened += it }, { stops++ }, {}, {}) }
        click("CHANNELS")
        click("DISCONNECT")
        // DISCONNECT alone doesn't stop the radio; the stop lambda runs only after STOP RADIO,
        // which click finds through the window roots searched for dialogs.
        assertEquals(0, stops)
        click("STOP RADIO")
        assertEquals(listOf(Cj1RadioHomeAction.CHANNELS), opened)
        assertEquals(1, stops)
    }

    @Test
    fun talkgroupListOpensTheEditorAndTheEditorSaves() {
        val opened = mutableListOf<String>()
        val talkgroup = Talkgroup("tg-1", 9, "Ops", allowedTransports = setOf(TalkgroupTransport.CJ1_RF), privacyPolicy = TalkgroupPrivacyPolicy.RF_CHANNEL_POLICY)
        // Tapping the row reports the talkgroup's record id "tg-1", not its numeric talkgroup id
        // 9.
        show { TalkgroupsScreen(listOf(talkgroup), {}, { opened += it }) }
        click("Ops")
        assertEquals(listOf("tg-1"), opened)
        val saved = mutableListOf<Talkgroup>()
        // Calling show again swaps the list for the editor in the same activity.
        show { TalkgroupEditorScreen(talkgroup, {}, { saved += it; EditorSaveResult.Saved }, {}) }
        setText("Talkgroup ID", "3100")
        click("SAVE TALKGROUP")
        assertEquals(3100, saved.single().talkgroupId)
        // The saved talkgroup carries the edited numeric id 3100 but keeps its record id "tg-1",
        // so editing doesn't create a new record.
        assertEquals("tg-1", saved.single().id)
    }

    @Test
    fun diagnosticsRefreshesOnEntry() {
        var refreshes = 0
        // The fifth lambda counts refreshes. It must run exactly once, just from entering
        // composition, with no interaction.
        show { DiagnosticsScreen(RadioState(), null, null, null, { refreshes++ }, {}, {}, {}, {}) }
        assertEquals(1, refreshes)
    }

    @Test
    fun businessScreenSelectsAnOrganizationsSiteAndOpensItsTeamChannel() {
        val selections = mutableListOf<Pair<String, String>>()
        val opened = mutableListOf<String>()
        // One site with one department whose talkgroup id is "tg-9". The same id is passed in the
        // set given to BusinessScreen, and OPEN is expected to report it.
        val property = BusinessProperty(
            "p-1", "North", "UTC", BusinessPropertyRole.MANAGER, emptySet(),
            listOf(BusinessDepartment("d-1", "Front desk", 0, "tg-9", 4, 2)),
        )
        val organization = BusinessOrganization(
            "o-1", "Harbor", BusinessIndustry.HOSPITALITY, BusinessDisplayLabels.GENERIC, BusinessOrganizationStatus.ACTIVE,
            BusinessOrganizationRole.MEMBER, emptySet(), listOf(property),
        )
        // Held in mutableStateOf so the test can change the selection later and the shown screen
        // recomposes without calling show again.
        val state = mutableStateOf(BusinessClientState(loaded = true, organizations = listOf(organization)))
        show {
            BusinessScreen(state.value, setOf("tg-9"), null, false, {}, {}, { o, p -> selections += o to p }, { opened += it }, {}, {}, {})
        }
        click("Harbor")
        // Clicking the organization reports it together with its only site, as the pair ("o-1",
        // "p-1").
        assertEquals(listOf("o-1" to "p-1"), selections)
        // The selection callback only records, so the test applies the selection itself to reach
        // the site view.
        state.value = state.value.copy(selectedOrganizationId = "o-1", selectedPropertyId = "p-1")
        // Idling lets the state change recompose before the new text is looked up.
        idle()
        assertTrue(hasText("SITE | North"))
        assertTrue(hasText("AVAILABLE"))
        click("OPEN")
        assertEquals(listOf("tg-9"), opened)
    }

    @Test
    fun cellularPttKeyHoldsTransmitUntilReleased() {
        val events = mutableListOf<String>()
        show {
            CellularScreen(
                CellularAccountGroupSections(emptyList(), emptyList()), "tg-1", "CONNECTED", connected = true, transmitting = false,
                guidance = CellularPttGuidance("HOLD TO TALK", "Ready", CellularPttNextAction.NONE), pttReady = true,
                notificationsAllowed = true, onSelectGroup = {}, onConnect = {}, onDisconnect = {}, onAllowMicrophone = {},
                onOpenAccount = {}, onPttPressed = { events += "press" }, onPttReleased = { events += "release" },
            )
        }
        // The label node itself may not take focus, so the search walks up to the nearest ancestor
        // that offers RequestFocus.
        val ptt = node("Cellular push to talk").selfOrAncestor { SemanticsActions.RequestFocus in it.config }
        // Focus is needed so that key events dispatched to the activity reach the push-to-talk
        // control.
        ptt.config[SemanticsActions.RequestFocus].action!!.invoke()
        idle()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // A second ACTION_DOWN while the key is held, like a key repeat, must not produce another
        // press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("press"), events)
        // Only the matching ACTION_UP ends the transmission and fires the release callback.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("press", "release"), events)
    }

    /**
     * setContent replaces whatever the activity showed before, and the theme wrapper gives every
     * screen the app's theme. Idling afterwards lets the first composition and its effects run,
     * which the diagnostics refresh count relies on.
     */
    private fun show(content: @Composable () -> Unit) {
        activity.setContent { LinkdDmrTheme { content() } }
        idle()
    }

    /**
     * Runs every task queued on Robolectric's main looper, including recomposition and callbacks
     * posted by actions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Dialogs live in windows of their own.
    private fun allRoots(): List<SemanticsNode> =
        (listOf(activity.window.decorView) + WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map(wm::getRootView) })
            .distinct().mapNotNull(::findRoot).map { it.semanticsOwner.unmergedRootSemanticsNode }

    /**
     * Depth-first search of a view tree for the first view that is a Compose root. Windows without
     * one yield null and are dropped by allRoots.
     */
    private fun findRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Pre-order listing: each node comes before its children. click's search for a clickable after
     * its label depends on this order.
     */
    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    /**
     * Flattens the unmerged semantics trees of all window roots, so a button and the text inside
     * it stay separate nodes.
     */
    private fun nodes() = allRoots().flatMap { it.flatten() }

    /**
     * Exact match only. A node shows the text if any of its text entries equals it, or if its
     * content-description list contains it; substrings never match.
     */
    private fun SemanticsNode.shows(text: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true

    private fun hasText(text: String) = nodes().any { it.shows(text) }

    /**
     * Takes the last match in root-then-pre-order, so deeper nodes and windows listed later (such
     * as dialogs) win over earlier matches. It throws when nothing matches.
     */
    private fun node(text: String) = nodes().lastOrNull { it.shows(text) } ?: error("No node shows \"$text\"")

    /**
     * Walks from this node up through its parents and returns the first one that passes the test,
     * starting with the node itself. It throws when the root is reached without a match.
     */
    private fun SemanticsNode.selfOrAncestor(test: (SemanticsNode) -> Boolean): SemanticsNode =
        generateSequence(this) { it.parent }.firstOrNull(test) ?: error("No actionable node around $this")

    private fun click(text: String) {
        // The button holding the text, else the first clickable after it (a switch beside a label).
        val label = node(text)
        // First it looks for the label itself or an ancestor with OnClick. Failing that, it
        // flattens the label's parent, drops every node before the label, and takes the first
        // clickable from there. That `first` throws if none follows, and `parent!!` throws if the
        // label is a root.
        val target = generateSequence(label) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: label.parent!!.flatten().let { around -> around.drop(around.indexOfFirst { it.id == label.id }) }
                .first { SemanticsActions.OnClick in it.config }
        // Calls the click handler directly, then idles so that its effects are visible to the next
        // assertion.
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun setText(label: String, value: String) {
        // The label text usually sits on or under the text field, so the search climbs to the
        // first node that accepts SetText.
        val target = node(label).selfOrAncestor { SemanticsActions.SetText in it.config }
        // SetText replaces the whole field content with the value; it doesn't type character by
        // character.
        target.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
