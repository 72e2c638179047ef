/*
 * Renders the account screen as one lazy list whose contents follow state.authentication: a
 * restoring notice, a shared sign-in or sign-up form, or the signed-in view with profile, devices,
 * private talkgroups and a management card for the selected talkgroup. Typed values and toggles
 * are held locally with remember. The composable never changes the account itself: it hands
 * trimmed input to the callbacks and shows whatever AccountClientState the caller passes back.
 * Most action buttons are disabled while state.busy is true, so a second request cannot be started
 * from this screen until the first one ends.
 */
package com.selsatia.dmr.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors

/** Account ("account"): sign in or up, registered devices and private talkgroups. */
@Composable
fun AccountScreen(
    state: AccountClientState,
    businessVisible: Boolean,
    createdInvites: List<LinkdTalkgroupInvite>,
    onBack: () -> Unit,
    onSignIn: (email: String, password: String) -> Unit,
    onSignUp: (inviteToken: String, email: String, linkdId: String, displayName: String, password: String) -> Unit,
    onSignOut: () -> Unit,
    onRefresh: () -> Unit,
    onRemoveDevice: (String) -> Unit,
    onCreateTalkgroup: (name: String, description: String?) -> Unit,
    onAcceptInvite: (String) -> Unit,
    onOpenTalkgroup: (String) -> Unit,
    onLeaveTalkgroup: (String) -> Unit,
    onCreateInvite: (talkgroupId: String, email: String) -> Unit,
    onRevokeInvite: (LinkdTalkgroupInvite) -> Unit,
    onRemoveMember: (talkgroupId: String, userId: String) -> Unit,
    onChangeMemberRole: (talkgroupId: String, userId: String, role: LinkdTalkgroupRole) -> Unit,
    onClearMessage: () -> Unit,
    onOpenBusiness: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These fields use remember, so they survive recomposition but are lost when the screen leaves
    // composition. The password is kept here as plain text until then.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This flag only swaps the form. Email and password are shared by both modes, so switching
    // modes keeps whatever was already typed.
    var signUp by remember { mutableStateOf(false) }
    var linkdId by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var inviteToken by remember { mutableStateOf("") }
    var groupName by remember { mutableStateOf("") }
    var groupDescription by remember { mutableStateOf("") }
    var joinToken by remember { mutableStateOf("") }
    var memberEmail by remember { mutableStateOf("") }
    // This toggle is not keyed to the selection. If the panel was open and another talkgroup is
    // selected, the new talkgroup's panel is also shown open.
    var managing by remember { mutableStateOf(false) }
    // This is null when nothing is selected or when the selected id is not in state.talkgroups. In
    // either case the management card further down is skipped.
    val selected = state.talkgroups.firstOrNull { it.id == state.selectedTalkgroupId }
    // Every item block below is a separate lazy item. The device and talkgroup rows use ids as
    // keys, so they keep their identity when the lists reorder.
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, null) }
                Column {
                    Text("LINKDMR ACCOUNT", style = MaterialTheme.typography.headlineSmall)
                    Text("One account for the app and portal.example", color = LinkdColors.textSecondary)
                }
            }
        }
        // The progress bar is its own item and appears only while a request is running.
        if (state.busy) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        (state.error ?: state.notice)?.let { message ->
            item {
                // When both are set, the error wins over the notice. For example, error "Sign in
                // first." and notice "Role updated." show only the error.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The colour is chosen with the same error-first test as the message, so a
                    // shown error is always drawn in the error colour.
                    Text(message, Modifier.weight(1f), color = if (state.error != null) LinkdColors.error else LinkdColors.success)
                    TextButton(onClick = onClearMessage) { Text("DISMISS") }
                }
            }
        }
        when (state.authentication) {
            // While a stored session is being restored, the list shows only this line between the
            // header and the trailing spacer.
            AccountAuthenticationState.RESTORING -> item { Text("Restoring your session…", color = LinkdColors.textSecondary) }
            AccountAuthenticationState.SIGNED_OUT -> {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two chips act as a two-way switch. Exactly one of them is selected
                        // at any time.
                        FilterChip(selected = !signUp, onClick = { signUp = false }, label = { Text("SIGN IN") })
                        FilterChip(selected = signUp, onClick = { signUp = true }, label = { Text("SIGN UP") })
                    }
                }
                // The email keyboard type only changes the on-screen keyboard. The typed text is
                // not checked for format here.
                item { OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true) }
                // The sign-up-only fields are inserted between email and password, so the password
                // field stays last in both modes.
                if (signUp) {
                    item { OutlinedTextField(linkdId, { linkdId = it }, Modifier.fillMaxWidth(), label = { Text("Unique Linkd ID") }, supportingText = { Text("Friends will recognize you by this ID.") }, singleLine = true) }
                    item { OutlinedTextField(displayName, { displayName = it }, Modifier.fillMaxWidth(), label = { Text("Display name") }, singleLine = true) }
                    // A blank invitation reaches onSignUp as an empty string after trimming.
                    item { OutlinedTextField(inviteToken, { inviteToken = it }, Modifier.fillMaxWidth(), label = { Text("Group invitation (optional)") }, supportingText = { Text("Leave blank to create an account without joining a group.") }, singleLine = true) }
                }
                // The password is masked on screen, but the stored value is the text exactly as
                // typed.
                item { OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true) }
                item {
                    Button(
                        onClick = { if (signUp) onSignUp(inviteToken.trim(), email.trim(), linkdId.trim(), displayName.trim(), password) else onSignIn(email.trim(), password) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                    ) { Text(if (signUp) "SIGN UP" else "SIGN IN") }
                }
            }
            AccountAuthenticationState.SIGNED_IN -> {
                item {
                    LinkdCard(Modifier.fillMaxWidth()) {
                        // Each user field falls back to an empty string, so a missing user shows
                        // blank lines instead of failing.
                        Text(state.user?.displayName.orEmpty(), fontWeight = FontWeight.Bold)
                        Text("${state.user?.linkdId.orEmpty()} · ${state.user?.email.orEmpty()}", color = LinkdColors.textSecondary)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = onRefresh, enabled = !state.busy) { Text("REFRESH") }
                            OutlinedButton(onClick = onSignOut, enabled = !state.busy) { Text("SIGN OUT") }
                        }
                    }
                }
                // Whether the business entry appears is decided by the caller through
                // businessVisible, not by anything in state.
                if (businessVisible) item { OutlinedButton(onClick = onOpenBusiness, Modifier.fillMaxWidth()) { Text("OPEN BUSINESS WORKSPACES") } }
                item { Spacer(Modifier.height(6.dp)) }
                item { Text("REGISTERED DEVICES", fontWeight = FontWeight.Bold) }
                // Device ids are used as lazy keys, so they must be unique. Compose rejects
                // duplicate keys in one list.
                items(state.devices, key = { it.id }) { device ->
                    LinkdCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(device.name, fontWeight = FontWeight.Bold)
                                // A device without an app version is shown as "unknown".
                                Text("${device.platform} · ${device.appVersion ?: "unknown"}", color = LinkdColors.textSecondary)
                            }
                            // RemoveDeviceClick and RemoveDeviceLabel are built per device from
                            // onRemoveDevice, and the button is disabled while busy.
                            OutlinedButton(onClick = RemoveDeviceClick(onRemoveDevice, device), enabled = !state.busy) { RemoveDeviceLabel(device) }
                        }
                    }
                }
                item { Spacer(Modifier.height(18.dp)) }
                item { Text("PRIVATE TALKGROUPS", fontWeight = FontWeight.Bold) }
                // Each talkgroup row is drawn by TalkgroupItem, which gets the whole state and the
                // open callback.
                items(state.talkgroups, key = { it.id }) { talkgroup -> TalkgroupItem(talkgroup, state, onOpenTalkgroup) }
                item {
                    LinkdCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(groupName, { groupName = it }, Modifier.fillMaxWidth(), label = { Text("Group name") }, singleLine = true)
                            OutlinedTextField(groupDescription, { groupDescription = it }, Modifier.fillMaxWidth(), label = { Text("Description (optional)") }, singleLine = true)
                            // The name is trimmed, and a blank description becomes null. For
                            // example, "  Ops  " with "   " calls onCreateTalkgroup("Ops", null).
                            // Both fields are cleared right after the callback returns, before the
                            // result is known, so a failed create leaves them empty.
                            Button(onClick = { onCreateTalkgroup(groupName.trim(), groupDescription.trim().ifBlank { null }); groupName = ""; groupDescription = "" }, enabled = !state.busy && groupName.isNotBlank()) { Text("CREATE GROUP") }
                            OutlinedTextField(joinToken, { joinToken = it }, Modifier.fillMaxWidth(), label = { Text("Invitation token or link") }, singleLine = true)
                            // The token or link is trimmed and passed as is. The field is cleared
                            // right after the callback, whatever the outcome.
                            OutlinedButton(onClick = { onAcceptInvite(joinToken.trim()); joinToken = "" }, enabled = !state.busy && joinToken.isNotBlank()) { Text("JOIN GROUP") }
                        }
                    }
                }
                if (selected != null) {
                    item {
                        LinkdCard(Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // This card belongs to the talkgroup resolved from
                                // selectedTalkgroupId. The LEAVE button at its end is shown
                                // whether or not the panel is open.
                                Text(selected.name, style = MaterialTheme.typography.titleMedium)
                                OutlinedButton(onClick = { managing = !managing }) { Text(if (managing) "HIDE" else "MANAGE GROUP") }
                                if (managing) {
                                    Text("MEMBERS", fontWeight = FontWeight.Bold)
                                    // state.members is rendered as the member list of the selected
                                    // talkgroup, with one row per entry.
                                    state.members.forEach { member ->
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // The role is shown by its wire value in upper case.
                                            Text("${member.displayName} · ${member.role.wireValue.uppercase()}", Modifier.weight(1f))
                                            // REMOVE is offered only when the account's role in
                                            // this talkgroup may manage the member's current role.
                                            if (selected.role.canManageMember(member.role)) {
                                                OutlinedButton(onClick = { onRemoveMember(selected.id, member.userId) }, enabled = !state.busy) { Text("REMOVE") }
                                            }
                                        }
                                        // Only the roles this account may give this member are offered.
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // A member is never offered the role they already
                                            // hold. When the filter leaves no roles, this row is
                                            // empty.
                                            selected.role.invitableRoles().filter { it != member.role && selected.role.canAssignRole(member.role, it) }.forEach { role ->
                                                TextButton(onClick = { onChangeMemberRole(selected.id, member.userId, role) }, enabled = !state.busy) {
                                                    Text("MAKE ${role.wireValue.uppercase()}")
                                                }
                                            }
                                        }
                                    }
                                    OutlinedTextField(memberEmail, { memberEmail = it }, Modifier.fillMaxWidth(), label = { Text("Member email") }, singleLine = true)
                                    // The invite goes to the selected talkgroup for the trimmed
                                    // email, and the email field is cleared immediately.
                                    Button(onClick = { onCreateInvite(selected.id, memberEmail.trim()); memberEmail = "" }, enabled = !state.busy && memberEmail.isNotBlank()) { Text("CREATE ONE-USE INVITE") }
                                    // createdInvites may hold invites for several talkgroups. Only
                                    // those for the selected talkgroup are listed, each with its
                                    // URL and a REVOKE button.
                                    createdInvites.filter { it.talkgroupId == selected.id }.forEach { invite ->
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(invite.inviteUrl, Modifier.weight(1f), color = LinkdColors.textSecondary)
                                            OutlinedButton(onClick = { onRevokeInvite(invite) }, enabled = !state.busy) { Text("REVOKE") }
                                        }
                                    }
                                }
                                // Leaving always targets the talkgroup whose card this is.
                                OutlinedButton(onClick = { onLeaveTalkgroup(selected.id) }, enabled = !state.busy) { Text("LEAVE TALKGROUP") }
                            }
                        }
                    }
                }
            }
        }
        // The trailing spacer keeps the last card from sitting flush with the bottom of the list.
        item { Spacer(Modifier.height(18.dp)) }
    }
}
