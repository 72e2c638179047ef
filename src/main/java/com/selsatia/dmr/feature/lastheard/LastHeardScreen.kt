/*
 * Renders the Last Heard list of completed calls as one Compose lazy column and turns each entry's
 * fields into display text. LastHeardScreen keeps the search text, the selected filter and the
 * clear-dialog flag as local state. It passes entries through filterLastHeardEntries and shows one
 * LastHeardCard for each entry that remains. Each card builds its destination and metadata rows
 * with the destinationHeading, destinationLabel and metadataLine extensions, which in turn use
 * formatDuration. Clearing history, adding contacts and ringing a profile match are handed to the
 * caller's callbacks, and clearing first needs confirmation in a dialog.
 */
package com.selsatia.dmr.feature.lastheard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * Built once when the file is first loaded. Month abbreviations follow the default locale at that
 * moment and do not change if the device locale changes later. The pattern gives, for example,
 * "Mar 4 · 09:05:07" on a 24-hour clock.
 */
private val TIMESTAMP_FORMAT =
    DateTimeFormatter.ofPattern("MMM d · HH:mm:ss", Locale.getDefault())

/**
 * Storage lives with the caller. Only three actions leave this function: onAddContact with a radio
 * ID, onClearHistory after confirmation, and onSendCallAlert with a target's user ID. zoneId is
 * read from the system default on each call unless the caller supplies one.
 */
@Composable
fun LastHeardScreen(
    entries: List<LastHeardUiEntry>,
    historyEnabled: Boolean,
    onAddContact: (Int) -> Unit,
    onClearHistory: () -> Unit,
    callAlertTargets: List<LastHeardCallAlertTarget> = emptyList(),
    onSendCallAlert: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    zoneId: ZoneId = ZoneId.systemDefault(),
) {
    // Plain remember keeps these three values across recompositions only. They reset to closed,
    // empty and ALL whenever the screen leaves composition, for example after a configuration
    // change.
    var showClearConfirm by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var selectedFilter by remember { mutableStateOf(LastHeardFilter.ALL) }
    // Rebuilt only when the target list changes. associateBy keeps the last target when two share
    // an rfDmrProfileId. Entries are looked up by their sourceRadioId, so a missing key simply
    // yields no ring button.
    val callAlertTargetsBySource = remember(callAlertTargets) {
        callAlertTargets.associateBy { it.rfDmrProfileId }
    }
    // Filtering is redone only when the source list, the query or the chip changes, not on every
    // recomposition.
    val visibleEntries = remember(entries, searchQuery, selectedFilter) {
        filterLastHeardEntries(entries, searchQuery, selectedFilter)
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Branch order matters: history off wins even if entries remain. For example, 5
            // entries with 2 matching give "2 of 5 completed calls". An empty list with history on
            // gives "0 completed calls" because both sizes are zero.
            val subtitle = when {
                !historyEnabled -> "Local metadata history is off"
                // The singular wording is used only when the single entry is also visible. A lone
                // entry hidden by the filter falls through to the "0 of 1" branch.
                entries.size == 1 && visibleEntries.size == 1 -> "1 completed call"
                visibleEntries.size == entries.size -> "${entries.size} completed calls"
                else -> "${visibleEntries.size} of ${entries.size} completed calls"
            }
            SectionHeader("Last Heard", subtitle)
        }

        // The card text depends only on historyEnabled, not on whether any entries exist.
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Text(
                    text = if (historyEnabled) {
                        "Completed-call metadata is stored only on this phone. " +
                            "The Linkd hub is not the source of Last Heard; audio is never recorded, transcribed, or generated."
                    } else {
                        "Live incoming-call display can remain active while completed-call history is off. " +
                            "No local completed-call metadata is retained."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(14.dp),
                )
            }
        }

        // The search field, filter chips and clear button appear only when at least one entry
        // exists, so an empty history offers nothing to search or clear.
        if (entries.isNotEmpty()) {
            item {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    label = { Text("Search Last Heard") },
                    placeholder = { Text("Name, radio ID, talkgroup, or channel") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                        )
                    },
                    // The clear button is only present while there is text to clear.
                    trailingIcon = if (searchQuery.isNotEmpty()) {
                        {
                            // Emptying the query also removes this icon on the next recomposition,
                            // because the trailing icon is null for empty text.
                            IconButton(onClick = { searchQuery = "" }) {
                                Icon(
                                    imageVector = Icons.Default.Clear,
                                    contentDescription = "Clear Last Heard search",
                                )
                            }
                        }
                    } else {
                        null
                    },
                )
            }
            item {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per enum constant, in declaration order. Selecting a chip replaces
                    // the current filter, so exactly one chip is selected at a time.
                    items(LastHeardFilter.entries) { filter ->
                        LastHeardFilterChip(
                            filter = filter,
                            selectedFilter = selectedFilter,
                            onSelected = { selectedFilter = it },
                        )
                    }
                }
            }
            item {
                // Only opens the confirmation dialog. Nothing is cleared until the dialog's
                // confirm button is pressed.
                OutlinedButton(
                    onClick = { showClearConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("CLEAR LOCAL LAST HEARD")
                }
            }
        }

        // There are two distinct empty states. No stored entries shows EmptyLastHeardCard. Stored
        // entries that all fail the search or filter show NoLastHeardMatchesCard below the empty
        // list instead.
        if (entries.isEmpty()) {
            item { EmptyLastHeardCard(historyEnabled = historyEnabled) }
        } else {
            // Keys come from entry IDs, so each ID must be unique within the visible list, because
            // Compose's lazy list rejects duplicate keys. Stable keys also keep item state with
            // the right entry as filtering changes.
            items(visibleEntries, key = { it.id }) { entry ->
                LastHeardCard(
                    entry = entry,
                    zoneId = zoneId,
                    onAddContact = onAddContact,
                    callAlertTarget = callAlertTargetsBySource[entry.sourceRadioId],
                    onSendCallAlert = onSendCallAlert,
                )
            }
            if (visibleEntries.isEmpty()) {
                item { NoLastHeardMatchesCard() }
            }
        }
        // The metadata notice comes last in every state, after the entries or after either empty
        // card.
        item { MetadataOnlyNotice() }
    }

    // The dialog is drawn outside the LazyColumn and depends only on showClearConfirm. Tapping
    // outside, Cancel and confirm all set the flag back to false. Confirm closes the dialog before
    // it calls onClearHistory.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("Clear local Last Heard?") },
            text = {
                Text(
                    "This removes completed-call metadata stored on this phone. " +
                        "The CJ-1 and Linkd hub cannot delete entries already stored here. " +
                        "No audio exists to delete.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showClearConfirm = false
                        onClearHistory()
                    },
                ) {
                    Text("CLEAR LOCAL")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) {
                    Text("CANCEL")
                }
            },
        )
    }
}

/**
 * Selection comes purely from equality with the current filter; the chip holds no state of its
 * own.
 */
@Composable
private fun LastHeardFilterChip(
    filter: LastHeardFilter,
    selectedFilter: LastHeardFilter,
    onSelected: (LastHeardFilter) -> Unit,
) {
    FilterChip(
        selected = filter == selectedFilter,
        onClick = { onSelected(filter) },
        label = { Text(filter.displayName) },
    )
}

/**
 * Shown only when entries exist but none survive the current search and filter.
 */
@Composable
private fun NoLastHeardMatchesCard() {
    LinkdCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "No local completed calls match",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Change the search or region filter to see more locally stored completed-call metadata.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun MetadataOnlyNotice() {
    LinkdCard(Modifier.fillMaxWidth(), 10.dp) {
        Text(
            text = "Metadata-only microphone suppression reduces false retained talker IDs where supported. " +
                "It does not provide cryptographic identity or authorize any talker action. " +
                "TG rows show unverified CJ-1-reported status; TS/CC/duration/signal values are reported only when present. " +
                "dBm is shown only when the CJ-1 declares scale; otherwise raw magnitude is labeled, and negative reports are never treated as positive dBm.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The wording depends on the history flag, so the user can tell "nothing heard yet" apart from
 * "history disabled".
 */
@Composable
private fun EmptyLastHeardCard(historyEnabled: Boolean) {
    LinkdCard(Modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                if (historyEnabled) "No completed calls heard yet" else "Last Heard history is off",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (historyEnabled) {
                    "Completed-call metadata will appear here after the CJ-1 reports a received call. " +
                        "No audio is recorded or stored."
                } else {
                    "Live caller display can still work, but completed-call metadata is not retained. " +
                        "No audio is recorded or stored."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Lays out one entry from top to bottom: time and transport, then the source radio with its save
 * and profile-match actions, then destination, channel and the compact metadata line.
 */
@Composable
private fun LastHeardCard(
    entry: LastHeardUiEntry,
    zoneId: ZoneId,
    onAddContact: (Int) -> Unit,
    callAlertTarget: LastHeardCallAlertTarget?,
    onSendCallAlert: ((String) -> Unit)?,
) {
    LinkdCard(Modifier.fillMaxWidth(), 12.dp) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The stored moment is converted into zoneId before formatting, so the same entry
                // shows in whatever zone the caller passes.
                Text(
                    entry.timestamp.atZone(zoneId).format(TIMESTAMP_FORMAT),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Locale.US keeps upper-casing the same whatever the device locale, avoiding
                // locale-specific letter mappings.
                Text(
                    entry.transport.displayName.uppercase(Locale.US),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            // Emphasise the talker.
            Text(
                "SOURCE RADIO",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Falls back to the numeric radio ID when no contact name is known, so the heading is
            // never blank.
            Text(
                entry.sourceContactName ?: entry.sourceRadioId.toString(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (entry.sourceSaved) {
                    "Radio ID ${entry.sourceRadioId} · Saved contact"
                } else {
                    "Radio ID ${entry.sourceRadioId} · Unsaved radio"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The add action appears only for unsaved sources and passes the numeric radio ID to
            // the caller.
            if (!entry.sourceSaved) {
                OutlinedButton(
                    onClick = { onAddContact(entry.sourceRadioId) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("ADD CONTACT")
                }
            }
            // The warning and ring button need both a matched target and a callback. A null
            // onSendCallAlert hides them even when a target matches.
            if (callAlertTarget != null && onSendCallAlert != null) {
                Text(
                    lastHeardRfProfileMatchNotice(
                        entry.sourceRadioId,
                        callAlertTarget,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = LinkdColors.warning,
                )
                // Rings the matched Linkd user by userId, not by the heard radio ID.
                OutlinedButton(
                    onClick = { onSendCallAlert(callAlertTarget.userId) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // For example, a target shown as "Base" with Linkd radio 1234 and an
                    // unverified ANDROID badge reads "RING PROFILE MATCH • Base • LINKD 1234 •
                    // ANDROID REPORTED".
                    Text(
                        "RING PROFILE MATCH • " +
                            "${callAlertTarget.displayName} • " +
                            "LINKD ${callAlertTarget.linkdRadioId} • " +
                            lastHeardLabel(
                                callAlertTarget.deviceBadge,
                                callAlertTarget.deviceBadgeVerified,
                            ),
                    )
                }
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outline)

            Text(
                entry.destinationHeading(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                entry.destinationLabel(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A missing channel shows fixed "not reported" text instead of a blank line.
            Text(
                entry.channelName ?: "Channel not reported",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            Text(
                entry.metadataLine(),
                style = MaterialTheme.typography.bodySmall,
                color = LinkdColors.textSecondary,
            )
        }
    }
}

/**
 * Only verified badges drop the qualifier. An unverified CJ1 gives "CJ-1 REPORTED" and a verified
 * one gives "CJ-1". UNKNOWN always gives "DEVICE" with no suffix, whatever the flag.
 */
private fun lastHeardLabel(
    badge: LinkdDeviceBadge,
    verified: Boolean,
): String {
    val base = when (badge) {
        LinkdDeviceBadge.CJ1 -> "CJ-1"
        LinkdDeviceBadge.ANDROID -> "ANDROID"
        LinkdDeviceBadge.WEB -> "WEB"
        LinkdDeviceBadge.UNKNOWN -> "DEVICE"
    }
    return if (badge == LinkdDeviceBadge.UNKNOWN || verified) base else "$base REPORTED"
}

/**
 * The null branch covers entries whose call type was not reported. The when expression must cover
 * every CallType constant plus null, so a new constant will not compile here until it is handled.
 */
internal fun LastHeardUiEntry.destinationHeading(): String =
    when (callType) {
        CallType.GROUP -> "DESTINATION TALKGROUP"
        CallType.PRIVATE -> "DESTINATION RADIO"
        CallType.ALL_CALL -> "DESTINATION"
        null -> "DESTINATION · TYPE NOT REPORTED"
    }

/**
 * Each call type prefers name plus ID, then either one alone, then fixed fallback text. For
 * example, a group with name "Local" and ID 91 gives "Local · TG 91", and ID 91 alone gives "TG
 * 91".
 */
internal fun LastHeardUiEntry.destinationLabel(): String =
    when (callType) {
        CallType.GROUP -> when {
            talkgroupName != null && talkgroupId != null -> "$talkgroupName · TG $talkgroupId"
            talkgroupName != null -> talkgroupName
            talkgroupId != null -> "TG $talkgroupId"
            else -> "Destination talkgroup not reported"
        }
        CallType.PRIVATE -> when {
            destinationRadioName != null && destinationRadioId != null -> {
                "$destinationRadioName · Radio ID $destinationRadioId"
            }
            destinationRadioName != null -> destinationRadioName
            destinationRadioId != null -> "Radio ID $destinationRadioId"
            else -> "Destination radio not reported"
        }
        // All Call and unknown-type entries never show a name, only destinationRadioId when it is
        // present.
        CallType.ALL_CALL -> destinationRadioId?.let { "All Call · Destination ID $it" } ?: "All Call"
        null -> destinationRadioId?.let { "Destination ID $it" } ?: "Destination not reported"
    }

/**
 * The first four parts are always present, with "not reported" text when a value is missing;
 * region and hop count are added only when present. For example, slot 1, colour code 7, 83 450 ms,
 * unverified signal -92, no region and 2 hops give "TS1  ·  CC 7  ·  1:23.4  ·  Signal raw 92  ·
 * 2 hops".
 */
internal fun LastHeardUiEntry.metadataLine(): String {
    val parts = mutableListOf<String>()
    parts += slot?.let { "TS$it" } ?: "TS not reported"
    parts += colorCode?.let { "CC $it" } ?: "CC not reported"
    parts += durationMs?.let { formatDuration(it) } ?: "Duration not reported"
    // A verified value is printed as it is, with a dBm unit. An unverified value is shown only as
    // its absolute magnitude, so -92 and 92 both read "Signal raw 92".
    parts += when (val reportedSignal = signalDbm) {
        null -> "Signal not reported"
        else -> if (signalDbmVerified) {
            "$reportedSignal dBm"
        } else {
            "Signal raw ${abs(reportedSignal)}"
        }
    }
    relayRegion?.let { parts += "Region $it" }
    // Singular only for exactly 1; a count of 0 reads "0 hops".
    hopCount?.let { parts += if (it == 1) "1 hop" else "$it hops" }
    // Parts are joined with two spaces on each side of the dot.
    return parts.joinToString("  ·  ")
}

/**
 * Tenths are cut off, not rounded: 4 567 ms gives "4.5 s" and 999 ms gives "0.9 s". At 60 seconds
 * or more it switches to minutes, so 83 450 ms gives "1:23.4".
 */
internal fun formatDuration(durationMs: Long): String {
    // Negative durations are clamped to zero and show as "0.0 s".
    val duration = Duration.ofMillis(durationMs.coerceAtLeast(0L))
    val seconds = duration.seconds
    // The milliseconds left within the current second, divided by 100, give a single digit from 0
    // to 9.
    val tenths = (duration.toMillis() % 1_000) / 100
    return if (seconds >= 60) {
        val minutes = seconds / 60
        val remainder = seconds % 60
        // Locale.US keeps ASCII digits whatever the device locale. Seconds after the minutes are
        // zero-padded to two places, so 65 000 ms reads "1:05.0".
        String.format(Locale.US, "%d:%02d.%d", minutes, remainder, tenths)
    } else {
        String.format(Locale.US, "%d.%d s", seconds, tenths)
    }
}
