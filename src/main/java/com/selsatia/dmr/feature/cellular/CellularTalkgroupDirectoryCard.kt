/*
 * Renders the cellular talkgroup directory as Compose cards: a control card that shows the
 * directory status, starts a refresh and builds a create request from three text fields, plus one
 * card per directory entry. Each entry card turns the entry's access kind into a label, a colour
 * and, in some cases, an action through actionPresentation. The card's button then calls onJoin or
 * onRefreshMembership, chosen by that command. Typed input is filtered as it arrives and checked
 * again before the create button is enabled. The LOADING and MUTATING phases disable the refresh
 * button, all three fields and the create button.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.engine.cellular.CellularTalkgroupCreateRequest
import com.selsatia.dmr.engine.cellular.CellularTalkgroupDirectoryAccess
import com.selsatia.dmr.engine.cellular.CellularTalkgroupDirectoryEntry
import com.selsatia.dmr.engine.cellular.CellularTalkgroupDirectoryPhase
import com.selsatia.dmr.engine.cellular.CellularTalkgroupDirectoryStatus

/** Directory refresh and talkgroup creation controls. */
@Composable
fun CellularTalkgroupDirectoryControlCard(
    status: CellularTalkgroupDirectoryStatus,
    mutationEnabled: Boolean,
    onRefresh: () -> Unit,
    onCreate: (CellularTalkgroupCreateRequest) -> Unit,
) {
    // rememberSaveable keeps the typed drafts across activity recreation, so a rotation does not
    // clear a half-filled form.
    var talkgroupIdText by rememberSaveable { mutableStateOf("") }
    var nameText by rememberSaveable { mutableStateOf("") }
    var descriptionText by rememberSaveable { mutableStateOf("") }
    // Both in-flight phases count as busy, and busy drives the enabled flag of every control on
    // this card.
    val busy = status.phase == CellularTalkgroupDirectoryPhase.LOADING ||
        status.phase == CellularTalkgroupDirectoryPhase.MUTATING
    val ready = status.phase == CellularTalkgroupDirectoryPhase.READY
    // The field takes at most 8 digits, so the largest text, 99999999, still fits in an Int. Empty
    // text gives null, which makes the form invalid instead of throwing.
    val talkgroupId = talkgroupIdText.toIntOrNull()
    // The range excludes 0 and stops one below the upper bound. "16776416" parses but fails, while
    // "16776415" passes. The name must be non-empty and the description may be empty.
    val valid = talkgroupId != null &&
        talkgroupId in 1 until 16_776_416 &&
        nameText.isValidTalkgroupText(maximum = 64, allowEmpty = false) &&
        descriptionText.isValidTalkgroupText(maximum = 256, allowEmpty = true)
    // IDLE, LOADING, MUTATING and UNAVAILABLE all fall to the warning colour. Only READY and FAULT
    // get their own colour.
    val borderColor = when (status.phase) {
        CellularTalkgroupDirectoryPhase.READY -> LinkdColors.success
        CellularTalkgroupDirectoryPhase.FAULT -> LinkdColors.error
        else -> LinkdColors.warning
    }
    Card(
        colors = CardDefaults.cardColors(containerColor = LinkdColors.surface),
        border = BorderStroke(1.dp, borderColor),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "CELLULAR TALKGROUP DIRECTORY",
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = talkgroupStatusMessage(status),
                color = LinkdColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // A zero-width space goes after each underscore so a long code can wrap at word joins.
            // For example, "SIGNED_REQUEST" can break after "SIGNED_".
            Text(
                text = "STATUS ${status.code.replace("_", "_\u200B")}",
                color = LinkdColors.disabled,
                style = MaterialTheme.typography.labelSmall,
            )
            // In UNAVAILABLE the Column lambda ends here, so only the heading and the two status
            // lines show, with no refresh or create controls.
            if (status.phase == CellularTalkgroupDirectoryPhase.UNAVAILABLE) {
                return@Column
            }
            OutlinedButton(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                // While busy, the button label says a request is running instead of offering a
                // refresh.
                Text(if (busy) "SIGNED REQUEST IN PROGRESS" else "REFRESH DIRECTORY")
            }
            Text(
                text = "CREATE A TALKGROUP",
                color = LinkdColors.textSecondary,
                fontWeight = FontWeight.SemiBold,
            )
            // Non-digits are dropped as the user types, so a pasted "12-34" becomes "1234", and
            // anything past 8 digits is cut off.
            OutlinedTextField(
                value = talkgroupIdText,
                onValueChange = { value ->
                    talkgroupIdText = value.filter(Char::isDigit).take(8)
                },
                label = { Text("New talkgroup ID") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Leading or trailing spaces survive this filter, so the validity check can still
            // reject the name and keep the create button disabled until they are removed.
            OutlinedTextField(
                value = nameText,
                onValueChange = { value -> nameText = value.withoutControlCharacters().take(64) },
                label = { Text("Display name") },
                supportingText = { Text("Up to 64 characters") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
            )
            // The field is not single-line, but newline characters fall below the space and are
            // removed here, so the stored description never holds a line break.
            OutlinedTextField(
                value = descriptionText,
                onValueChange = { value -> descriptionText = value.withoutControlCharacters().take(256) },
                label = { Text("Description (optional)") },
                supportingText = { Text("Up to 256 characters") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            // requireNotNull cannot throw on a click, because the button is enabled only when
            // valid, and valid needs a parsed ID. The request uses the ID and texts from the
            // composition that built this lambda.
            Button(
                onClick = {
                    onCreate(
                        CellularTalkgroupCreateRequest(
                            talkgroupId = requireNotNull(talkgroupId),
                            name = nameText,
                            description = descriptionText,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = mutationEnabled && ready && !busy && valid,
            ) {
                // Creation and joining are one user action here. The onCreate callback receives
                // only the request.
                Text("CREATE + JOIN")
            }
            // The footer changes with mutationEnabled. When mutation is off, it tells the user to
            // disconnect cellular PTT instead of describing the membership rules.
            Text(
                text = if (mutationEnabled) {
                    "Creation and joining are allowed only by signed backend policy. A new membership becomes usable only after a clean authenticated session refresh. REFRESH SESSION never submits another join request."
                } else {
                    "Disconnect cellular PTT before changing membership so the fresh session can be bound to the next connection."
                },
                color = LinkdColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Entry card presenting the backend-derived authorization state. */
@Composable
fun CellularTalkgroupDirectoryEntryCard(
    entry: CellularTalkgroupDirectoryEntry,
    mutationEnabled: Boolean,
    onJoin: (Int) -> Unit,
    onRefreshMembership: (Int) -> Unit,
) {
    // The presentation is rebuilt from the entry on each recomposition, so label, colour and
    // button always follow the latest access state.
    val presentation = entry.actionPresentation()
    Card(
        colors = CardDefaults.cardColors(containerColor = LinkdColors.surface),
        border = BorderStroke(1.dp, presentation.color),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "TG ${entry.talkgroupId} · ${entry.name}",
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = presentation.label,
                color = presentation.color,
                fontWeight = FontWeight.Bold,
            )
            // An empty description adds no blank line to the card.
            if (entry.description.isNotEmpty()) {
                Text(text = entry.description, color = LinkdColors.textSecondary)
            }
            Text(
                text = "Owner Radio ID ${entry.ownerRadioId} · Max priority ${entry.maximumPriority}",
                color = LinkdColors.disabled,
                style = MaterialTheme.typography.labelSmall,
            )
            val label = presentation.buttonLabel
            // Only the JOINABLE case and the not-yet-routable MEMBERSHIP case pass a button label,
            // so certificate, session-authorized and unavailable entries show no button.
            if (label != null) {
                // The click lambda is keyed on the presentation, the entry and both callbacks, so
                // a change to any of them yields a fresh lambda instead of one that calls an old
                // callback or uses an old talkgroup ID.
                val onClick = remember(presentation, onJoin, entry, onRefreshMembership) {
                    {
                        when (presentation.command) {
                            CellularTalkgroupActionCommand.JOIN -> onJoin(entry.talkgroupId)
                            CellularTalkgroupActionCommand.REFRESH_MEMBERSHIP -> {
                                onRefreshMembership(entry.talkgroupId)
                            }
                            // NONE has no action.
                            CellularTalkgroupActionCommand.NONE -> Unit
                        }
                    }
                }
                // The button is enabled by mutationEnabled alone. It does not check the directory
                // phase.
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = mutationEnabled,
                ) { Text(label) }
            }
        }
    }
}

/**
 * Maps each of the four access kinds to display state. MEMBERSHIP splits into two results
 * depending on routableInCurrentSession.
 */
internal fun CellularTalkgroupDirectoryEntry.actionPresentation():
    TalkgroupActionPresentation =
        when (access) {
            CellularTalkgroupDirectoryAccess.CERTIFICATE ->
                TalkgroupActionPresentation("CERTIFICATE AUTHORIZED", LinkdColors.success)
            CellularTalkgroupDirectoryAccess.MEMBERSHIP -> {
                // A membership that the current session cannot route yet offers REFRESH SESSION,
                // not another join. This matches the fault message's advice not to join twice.
                if (routableInCurrentSession) {
                    TalkgroupActionPresentation("JOINED — SESSION AUTHORIZED", LinkdColors.success)
                } else {
                    TalkgroupActionPresentation(
                        label = "JOINED — SESSION REFRESH REQUIRED",
                        color = LinkdColors.warning,
                        buttonLabel = "REFRESH SESSION",
                        command = CellularTalkgroupActionCommand.REFRESH_MEMBERSHIP,
                    )
                }
            }
            CellularTalkgroupDirectoryAccess.JOINABLE ->
                TalkgroupActionPresentation(
                    label = "AVAILABLE TO JOIN",
                    color = LinkdColors.primaryBlueBright,
                    buttonLabel = "JOIN",
                    command = CellularTalkgroupActionCommand.JOIN,
                )
            CellularTalkgroupDirectoryAccess.UNAVAILABLE ->
                TalkgroupActionPresentation("JOIN DISABLED BY BACKEND POLICY", LinkdColors.warning)
        }

/**
 * Chooses the status sentence for each directory phase. Only READY also reads the entry list.
 */
private fun talkgroupStatusMessage(status: CellularTalkgroupDirectoryStatus): String =
    when (status.phase) {
        // For example, 3 entries give "3 active same-network talkgroup(s) returned by the
        // backend."
        CellularTalkgroupDirectoryPhase.READY ->
            if (status.entries.isEmpty()) {
                "The authenticated backend returned no active same-network talkgroups."
            } else {
                "${status.entries.size} active same-network talkgroup(s) returned by the backend."
            }
        // The fault text tells the user to refresh first and prefer REFRESH SESSION. This avoids a
        // second create or join for a membership that may already exist.
        CellularTalkgroupDirectoryPhase.FAULT ->
            "The last signed request failed closed. Refresh the directory first; if the membership exists, use REFRESH SESSION instead of creating or joining again."
        // This sentence is shown in the UNAVAILABLE phase, when the card shows no controls.
        CellularTalkgroupDirectoryPhase.UNAVAILABLE ->
            "Unavailable until exact signed talkgroup-control configuration, a verified device identity, and the authenticated cellular backend are present. No account or web fallback is used."
        CellularTalkgroupDirectoryPhase.IDLE ->
            "Ready to request the active same-network directory over the signed cellular session."
        CellularTalkgroupDirectoryPhase.LOADING ->
            "Reading the active same-network directory over the signed cellular session."
        CellularTalkgroupDirectoryPhase.MUTATING ->
            "Updating signed membership and refreshing the authenticated cellular session."
    }

/**
 * Equality with trim() rejects surrounding whitespace, so " Ops" fails while "Ops Net" passes.
 * Characters below the space and DEL are rejected, so "Ops\tNet" fails because of the tab.
 */
private fun String.isValidTalkgroupText(maximum: Int, allowEmpty: Boolean): Boolean =
    this == trim() &&
        length <= maximum &&
        (allowEmpty || isNotEmpty()) &&
        all { character -> character >= ' ' && character != '\u007F' }

/**
 * Uses the same character test as isValidTalkgroupText, so filtered input always passes the
 * character check. Only the trim, length and emptiness rules can still fail.
 */
private fun String.withoutControlCharacters(): String =
    filter { character -> character >= ' ' && character != '\u007F' }
