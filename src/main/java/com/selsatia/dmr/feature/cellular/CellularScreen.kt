/*
 * Renders the cellular push-to-talk screen as one lazy list. The list holds a status header, the
 * next setup action, business and personal group choices, the PTT pad and caller-supplied
 * operations content. Pointer and key input on the pad both reach the latest onPttPressed and
 * onPttReleased through state holders. A hold router is created once and tied to a
 * DisposableEffect for teardown. The screen keeps no state of its own beyond those holders.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.PttPad
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.StatusPill

/** Cellular PTT through the account ("cellular"): group choice, connect and hold-to-talk. */
@Composable
fun CellularScreen(
    groups: CellularAccountGroupSections,
    selectedGroupId: String?,
    connectionLabel: String,
    connected: Boolean,
    transmitting: Boolean,
    guidance: CellularPttGuidance,
    pttReady: Boolean,
    notificationsAllowed: Boolean,
    onSelectGroup: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onAllowMicrophone: () -> Unit,
    onOpenAccount: () -> Unit,
    onPttPressed: () -> Unit,
    onPttReleased: () -> Unit,
    modifier: Modifier = Modifier,
    /** The selected business talkgroup's professional operations. */
    operations: @Composable () -> Unit = {},
) {
    // These holders always carry the newest parameter values, so long-lived gesture and router
    // callbacks never call a stale lambda or read an old readiness flag.
    val currentPttReady = rememberUpdatedState(pttReady)
    val currentOnPressed = rememberUpdatedState(onPttPressed)
    val currentOnReleased = rememberUpdatedState(onPttReleased)
    // Created once; its lambdas read the holders at call time rather than capturing onPttPressed
    // and onPttReleased directly.
    val holdRouter = remember { AccessibleCellularPttHoldRouter({ currentOnPressed.value() }, { currentOnReleased.value() }) }
    // Keyed on the router, which never changes, so the dispose step runs once when the screen
    // leaves composition.
    DisposableEffect(holdRouter) { CancelPttRouterOnDispose(holdRouter) }
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            SectionHeader("Cellular PTT", guidance.message) {
                StatusPill(connectionLabel, if (connected) LinkdColors.success else LinkdColors.textSecondary)
            }
        }
        // The warning card appears only while notifications are not allowed.
        if (!notificationsAllowed) item(content = ComposableSingletons.warningCardItem)
        item {
            // For any other next action only a disconnect button shows, and only when connected.
            when (guidance.nextAction) {
                CellularPttNextAction.SIGN_IN -> Button(onClick = onOpenAccount, Modifier.fillMaxWidth()) { Text(guidance.controlLabel) }
                CellularPttNextAction.ALLOW_MICROPHONE -> Button(onClick = onAllowMicrophone, Modifier.fillMaxWidth(), content = ComposableSingletons.allowMicrophoneButtonText)
                CellularPttNextAction.CONNECT -> Button(onClick = onConnect, Modifier.fillMaxWidth()) { Text(guidance.controlLabel) }
                else -> if (connected) OutlinedButton(onClick = onDisconnect, Modifier.fillMaxWidth(), content = ComposableSingletons.disconnectCellularButtonText)
            }
        }
        if (groups.business.isNotEmpty()) item { Text("BUSINESS GROUPS", fontWeight = FontWeight.Bold) }
        // Keys carry a section prefix, so a group id present in both lists does not repeat a key,
        // which LazyColumn rejects.
        items(groups.business, key = { "b-" + it.id }) { group -> GroupChoice(group, selectedGroupId == group.id, onSelectGroup) }
        if (groups.personal.isNotEmpty()) item { Text("PERSONAL GROUPS", fontWeight = FontWeight.Bold) }
        items(groups.personal, key = { "p-" + it.id }) { group -> GroupChoice(group, selectedGroupId == group.id, onSelectGroup) }
        item {
            // The pointer handler is keyed on Unit and never restarts, so it reads readiness and
            // callbacks through the holders; the key handler is rebuilt with the current pttReady
            // on each recomposition.
            PttPad(
                "Cellular push to talk", guidance.controlLabel, pttReady, transmitting,
                Modifier
                    .pointerInput(Unit, cellularPttGestureHandler(currentPttReady, currentOnPressed, currentOnReleased))
                    .onKeyEvent(CellularPttKeyHandler(holdRouter, pttReady))
                    .focusable(),
            )
        }
        // A second disconnect button below the pad, shown whenever connected.
        if (connected) item { OutlinedButton(onClick = onDisconnect, Modifier.fillMaxWidth(), content = ComposableSingletons.disconnectPttButtonText) }
        item { operations() }
        item(content = ComposableSingletons.itemSpacer)
    }
}

@Composable
private fun GroupChoice(group: CellularAccountGroupOption, selected: Boolean, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = selected, onClick = { onSelect(group.id) }, label = { Text(group.displayName) })
        Column(Modifier.weight(1f)) {
            // Without a business context label, the line shows the member count and role, e.g. 12
            // members · followed by the role.
            Text(group.businessContextLabel ?: "${group.memberCount} members · ${group.role}", color = LinkdColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
