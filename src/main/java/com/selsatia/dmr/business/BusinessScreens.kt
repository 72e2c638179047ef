/*
 * Renders the business workspace as one scrolling list, driven by the BusinessClientState and
 * callbacks passed in. The only local state is whether the invitation prompt is open and the token
 * being typed. Sections appear by condition: a busy panel, an error or notice banner, a join
 * prompt for an account with no organizations, the organization list, the selected site and its
 * team channels, an invitation card, and a command-workspace link gated on permissions. User
 * actions leave through the callbacks, and a shared card helper gives most sections the same
 * surface, border and spacing.
 */
package com.selsatia.dmr.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.StatusPill

/**
 * Draws the screen from the caller's state. availableTalkgroupIds decides which channels can be
 * opened, selectedTalkgroupId highlights one channel, and busy turns off refresh, invitation entry
 * and the OPEN and JOIN buttons.
 */
@Composable
fun BusinessScreen(
    state: BusinessClientState,
    availableTalkgroupIds: Set<String>,
    selectedTalkgroupId: String?,
    busy: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectProperty: (organizationId: String, propertyId: String) -> Unit,
    onOpenTalkgroup: (talkgroupId: String) -> Unit,
    onAcceptInvitation: (token: String) -> Unit,
    onOpenCommand: () -> Unit,
    onClearMessage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions by remember, but lost when the screen leaves composition: whether
    // the invitation field is shown, and its current text.
    var tokenPrompt by remember { mutableStateOf(false) }
    var invitationToken by remember { mutableStateOf("") }
    val organization = state.selectedOrganization
    val property = state.selectedProperty
    // With no organization selected, the generic labels supply the site, team and channel words
    // used in the headings below.
    val labels = organization?.displayLabels ?: BusinessDisplayLabels.GENERIC
    // Command access comes from COMMAND_VIEW on either the organization or the selected site. The
    // == true comparisons make a null organization, property or permission set count as no access.
    val canViewCommand = organization?.permissions?.contains(BusinessPermission.COMMAND_VIEW) == true ||
        property?.permissions?.contains(BusinessPermission.COMMAND_VIEW) == true
    // Close and clear the invitation prompt once a join has succeeded.
    LaunchedEffect(state.notice) {
        // Only this exact notice text resets the prompt. The effect reruns each time notice
        // changes, so any other notice leaves the field and its text as they were.
        if (state.notice == "Business workspace joined.") {
            invitationToken = ""
            tokenPrompt = false
        }
    }
    // Each section is emitted as its own lazy item, and repeated rows get explicit keys, so the
    // list composes only what is on screen.
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The status-bar spacer sits inside the scrolling content, with a matching navigation-bar
        // spacer at the end, so rows can scroll under the system bars while the first and last
        // stay clear of them.
        item { Spacer(Modifier.statusBarsPadding()) }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
                Icon(Icons.Rounded.Groups, contentDescription = null, tint = LinkdColors.primaryBlueBright)
                Column(Modifier.weight(1f)) {
                    Text("LINK'D BUSINESS", style = MaterialTheme.typography.headlineSmall)
                    Text("Organizations, sites, teams, and professional radio channels", color = LinkdColors.textSecondary)
                }
                TextButton(onClick = onRefresh, enabled = !busy) { Text("REFRESH") }
            }
        }
        if (busy) item { LoadingPanel("Preparing business workspace") }
        // An error wins over a notice: when both are set, only the error text shows, in the error
        // colour. checkNotNull cannot fail here, because reaching this branch with no error means
        // the notice is non-null.
        if (state.error != null || state.notice != null) item {
            BusinessCard(borderColor = if (state.error == null) LinkdColors.success else LinkdColors.error) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = state.error ?: checkNotNull(state.notice),
                        modifier = Modifier.weight(1f),
                        color = if (state.error == null) LinkdColors.success else LinkdColors.error,
                    )
                    TextButton(onClick = onClearMessage) { Text("DISMISS") }
                }
            }
        }
        // Shown only after loading has finished and returned no organizations; while still
        // loading, neither this prompt nor the list appears.
        if (state.loaded && state.organizations.isEmpty()) {
            item {
                BusinessCard {
                    Text("JOIN YOUR ORGANIZATION", fontWeight = FontWeight.Bold)
                    Text(
                        "Enter the single-use invitation supplied by your business administrator. Personal groups remain separate.",
                        color = LinkdColors.textSecondary,
                    )
                    Button(onClick = { tokenPrompt = true }, Modifier.fillMaxWidth()) { Text("ENTER INVITATION") }
                    if (state.canCreateOrganization) {
                        Text(
                            "Your account can create an organization in Link'd Command.",
                            color = LinkdColors.primaryBlueBright,
                        )
                    }
                }
            }
        }
        // The loading panel hides once an error arrives, so a failed load leaves only the banner.
        if (!state.loaded && state.error == null) item { LoadingPanel("Loading organizations") }
        if (state.loaded && state.organizations.isNotEmpty()) {
            item { Text("ORGANIZATIONS", fontWeight = FontWeight.Bold) }
            items(
                state.organizations,
                key = { organization -> "organization-${organization.id}" },
            ) { organization ->
                val selected = organization.id == state.selectedOrganizationId
                // The organization's header and one button per site.
                BusinessCard(borderColor = if (selected) LinkdColors.primaryBlueBright else LinkdColors.border) {
                    BusinessCardContent(organization, selected, state, busy, onSelectProperty)
                }
            }
        }
        // The site section needs a selected property. Its totals are sums over the departments;
        // for example, departments with 3 and 4 online show 7 online.
        if (property != null) {
            item {
                BusinessCard(borderColor = LinkdColors.primaryBlueBright) {
                    Text("${labels.site.uppercase()} | ${property.name}", style = MaterialTheme.typography.titleLarge)
                    Text("${property.roleLabel(labels.site)} • ${property.timezone}", color = LinkdColors.textSecondary)
                    HorizontalDivider(color = LinkdColors.border)
                    Text(
                        "${property.departments.sumOf { it.onlineCount }} online • ${property.departments.sumOf { it.memberCount }} ${labels.team.lowercase()} memberships",
                        color = LinkdColors.success,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            item { Text(labels.channel.uppercase(), fontWeight = FontWeight.Bold) }
            items(
                property.departments,
                key = { department -> "department-${department.cellularTalkgroupId}" },
            ) { department ->
                val selected = department.cellularTalkgroupId == selectedTalkgroupId
                Card(colors = CardDefaults.cardColors(containerColor = LinkdColors.surface), border = BorderStroke(1.dp, if (selected) LinkdColors.primaryBlueBright else LinkdColors.border)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(department.name, fontWeight = FontWeight.Bold)
                            }
                            // OPEN below is enabled only for talkgroups in availableTalkgroupIds,
                            // and only while not busy.
                            Status(department.cellularTalkgroupId in availableTalkgroupIds)
                        }
                        Text("TG ${department.cellularTalkgroupId} • ${department.onlineCount} online")
                        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                            Button(onClick = DepartmentTalkgroupAction(onOpenTalkgroup, department), enabled = department.cellularTalkgroupId in availableTalkgroupIds && !busy) {
                                Icon(Icons.Rounded.Radio, null, Modifier.size(17.dp))
                                Spacer(Modifier.width(5.dp))
                                Text("OPEN")
                            }
                            // A selected channel gets both the highlighted border and this label,
                            // whether or not it can be opened.
                            if (selected) Text("SELECTED", color = LinkdColors.primaryBlueBright, fontWeight = FontWeight.Black, modifier = Modifier.align(Alignment.CenterVertically))
                        }
                    }
                }
            }
            // The empty-state sentence reuses the same labels in lowercase, so its wording follows
            // the organization's terminology.
            if (property.departments.isEmpty()) item {
                Text("No ${labels.channel.lowercase()} is assigned to this ${labels.site.lowercase()}.", color = LinkdColors.textSecondary)
            }
        }
        item {
            BusinessCard {
                Text("BUSINESS ACCESS", fontWeight = FontWeight.Bold)
                Text("Business invitations add organization access. They never expose private groups, RF privacy keys, recordings, or radio codeplugs.", color = LinkdColors.textSecondary)
                // The same button opens and cancels the prompt. Cancelling hides the field but
                // keeps the typed text, so reopening shows it again.
                OutlinedButton(onClick = { tokenPrompt = !tokenPrompt }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (tokenPrompt) "CANCEL" else "JOIN ANOTHER WORKSPACE")
                }
                if (tokenPrompt) {
                    OutlinedTextField(
                        value = invitationToken,
                        onValueChange = { next -> invitationToken = next.take(64) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Single-use invitation") },
                        singleLine = true,
                    )
                    // Invitation tokens are 43 URL-safe base64 characters.
                    val validToken = !busy && Regex("[A-Za-z0-9_-]{43}").matches(invitationToken.trim())
                    // JOIN stays disabled until the trimmed text matches the pattern, and while
                    // busy; the callback receives the field text as typed.
                    Button(onClick = { onAcceptInvitation(invitationToken) }, modifier = Modifier.fillMaxWidth(), enabled = validToken) { Text("JOIN") }
                }
            }
        }
        // Shown when the current selection grants command viewing, or when the account can create
        // an organization, even if it has none yet.
        if (canViewCommand || state.canCreateOrganization) {
            item {
                BusinessCard {
                    Text("LINK'D COMMAND", fontWeight = FontWeight.Bold)
                    Text(
                        "Manage sites, teams, channels, invitations, and staff from the full desktop workspace.",
                        color = LinkdColors.textSecondary,
                    )
                    OutlinedButton(onClick = onOpenCommand, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Rounded.Settings, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("OPEN COMMAND WORKSPACE")
                    }
                }
            }
        }
        item { Spacer(Modifier.navigationBarsPadding()) }
    }
}

/**
 * Shared wrapper that gives cards the surface colour, a 1 dp border (the neutral border colour by
 * default) and a padded full-width column with 7 dp spacing around the caller's content.
 */
@Composable
private fun BusinessCard(
    borderColor: Color = LinkdColors.border,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = LinkdColors.surface), border = BorderStroke(1.dp, borderColor)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp), content = content)
    }
}

/** Whether a team channel can be opened in this client. */
@Composable
private fun Status(available: Boolean) {
    // An unavailable channel uses the secondary text colour rather than the error colour, so the
    // pill reads as neutral.
    StatusPill(if (available) "AVAILABLE" else "UNAVAILABLE", if (available) LinkdColors.success else LinkdColors.textSecondary)
}
