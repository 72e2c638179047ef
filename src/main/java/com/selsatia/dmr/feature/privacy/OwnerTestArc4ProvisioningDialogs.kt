/*
 * Compose dialogs that collect an ARC4 key profile and a transmit authorization, plus the plain
 * helpers that decide when saving is allowed. The provisioning wrapper forwards to the profile
 * dialog with a fixed name and drops that name from its callback. Keypad presses go into a
 * remembered SecureArc4HexBuffer, and after each change its count is copied into entryCount, a
 * Compose state that the counter text and save gating read. The name and Key ID have their own
 * state. Saving needs the helper checks at the bottom of the file and the buffer's complete flag;
 * the buffer is then consumed, the bytes are passed to the caller and zeroed.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy

/**
 * Owner-only ARC4 provisioning sheet.
 *
 * Key digits are entered on an on-screen hex keypad inside a secure dialog
 * window. The entry buffer is cleared when the dialog is dismissed or leaves
 * the composition, and the consumed key bytes are zeroed after saving.
 */
@Composable
fun OwnerTestArc4ProvisioningDialog(
    initialKeyId: Int,
    onDismiss: () -> Unit,
    onProvision: (Int, ByteArray) -> Unit,
) {
    // The fixed name passes the name check in arc4ProfileSaveEnabled, and keyIdRange keeps its
    // 0..255 default, so initialKeyId is clamped into 0..255.
    Arc4PrivacyProfileDialog(
        initialAlias = "Enhanced Privacy",
        initialKeyId = initialKeyId,
        onDismiss = onDismiss,
        onSave = { _, keyId, keyMaterial -> onProvision(keyId, keyMaterial) },
    )
}

/**
 * Key profile form with three inputs: hex digits from an on-screen keypad, a normalized name, and
 * a Key ID kept inside keyIdRange. Cancel, back press and leaving the composition clear the
 * buffer. A successful save resets the counter, calls onSave, zeroes the bytes and then calls
 * onDismiss.
 */
@Composable
fun Arc4PrivacyProfileDialog(
    initialAlias: String,
    initialKeyId: Int,
    keyIdRange: IntRange = 0..255,
    onDismiss: () -> Unit,
    onSave: (alias: String, keyId: Int, keyMaterial: ByteArray) -> Unit,
) {
    // Runs on every composition and throws IllegalArgumentException for ranges such as 0..300 or
    // the empty 5..4.
    require(keyIdRange.first >= 0 && keyIdRange.last <= 255 && !keyIdRange.isEmpty()) {
        "Invalid ARC4 Key ID range."
    }
    val secureBuffer = remember { SecureArc4HexBuffer() }
    var entryCount by remember { mutableIntStateOf(0) }
    // Keyed on keyIdRange, so a new range resets the selection. With the default range, an
    // initialKeyId of 300 starts at 255 and -4 starts at 0.
    var selectedKeyId by remember(keyIdRange) {
        mutableIntStateOf(initialKeyId.coerceIn(keyIdRange))
    }
    var profileAlias by remember(initialAlias) {
        mutableStateOf(normalizeArc4ProfileAlias(initialAlias))
    }
    val focusManager = LocalFocusManager.current
    val softwareKeyboard = LocalSoftwareKeyboardController.current

    // The Unit key makes this effect start once. Its onDispose clears the buffer however the
    // dialog leaves the composition, including after a save.
    DisposableEffect(Unit) {
        onDispose { secureBuffer.clear() }
    }

    // Shared by back press and Cancel. entryCount is reset along with the buffer so that the
    // counter does not show a stale value.
    fun clearAndDismiss() {
        secureBuffer.clear()
        entryCount = 0
        onDismiss()
    }
    // Recomputed on each recomposition. entryCount must be exactly 10 and the buffer must also
    // report complete.
    val canSave = arc4ProfileSaveEnabled(profileAlias, entryCount) && secureBuffer.complete
    AlertDialog(
        onDismissRequest = { clearAndDismiss() },
        title = { Text("Create ARC4 Key Profile") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("KEYPAD 0-F  •  Enter exactly 10 digits")
                Text(
                    "Entered: $entryCount of 10",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                // chunked(4) gives four rows, [0-3], [4-7], [8-11] and [12-15], so digits C to F
                // are on the last row.
                ARC4_HEX_KEYPAD_ROWS.forEach { rowLabels ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each press clears focus and hides the soft keyboard so the name or Key
                        // ID field does not keep the IME open. entryCount changes only when append
                        // returns true.
                        rowLabels.forEach { keyDigit ->
                            OutlinedButton(
                                onClick = {
                                    focusManager.clearFocus()
                                    softwareKeyboard?.hide()
                                    if (secureBuffer.append(keyDigit)) entryCount = secureBuffer.count
                                },
                                modifier = Modifier.weight(1f).height(44.dp),
                                contentPadding = PaddingValues(0.dp),
                            ) { Text(ARC4_HEX_LABELS[keyDigit]) }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The count is read back from the buffer instead of being decremented here, so
                    // the counter matches whatever the buffer reports after backspace.
                    TextButton(
                        onClick = {
                            secureBuffer.backspace()
                            entryCount = secureBuffer.count
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("Undo digit") }
                    TextButton(
                        onClick = {
                            secureBuffer.clear()
                            entryCount = 0
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("Erase all") }
                }
                Text(
                    "All hexadecimal keys, including C-D-E-F, are above. Scroll down for the key name and Key ID.",
                )
                // Each edit is normalized before it is stored, so typing "My key #1!" leaves "My
                // key 1" in state.
                OutlinedTextField(
                    value = profileAlias,
                    onValueChange = { profileAlias = normalizeArc4ProfileAlias(it) },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = false,
                    label = { Text("Name") },
                    supportingText = { Text("Saved DMR profile name.") },
                    singleLine = true,
                )
                // A range with one value, such as 7..7, shows fixed text and offers no way to
                // change the ID.
                if (keyIdRange.first == keyIdRange.last) {
                    Text("Key ID ${keyIdRange.first} (field-verified)")
                } else {
                    // Input is reduced to at most three digits and applied only when it falls in
                    // range. Typing "3a00" gives "300", which is rejected for 0..255. Clearing the
                    // field is also ignored, so the previous ID stays.
                    OutlinedTextField(
                        value = selectedKeyId.toString(),
                        onValueChange = { rawValue ->
                            val digits = rawValue.filter(Char::isDigit).take(3)
                            digits.toIntOrNull()
                                ?.takeIf { it in keyIdRange }
                                ?.let { selectedKeyId = it }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Key ID (${keyIdRange.first}-${keyIdRange.last})") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each stepper is disabled at its bound, and onClick repeats that check
                        // before changing the ID by one.
                        OutlinedButton(
                            onClick = {
                                if (selectedKeyId > keyIdRange.first) selectedKeyId -= 1
                            },
                            modifier = Modifier.weight(1f),
                            enabled = selectedKeyId > keyIdRange.first,
                        ) { Text("-") }
                        OutlinedButton(
                            onClick = {
                                if (selectedKeyId < keyIdRange.last) selectedKeyId += 1
                            },
                            modifier = Modifier.weight(1f),
                            enabled = selectedKeyId < keyIdRange.last,
                        ) { Text("+") }
                    }
                }
                Text(
                    "The key is never displayed, copied, autofilled, " +
                        "logged, or exported. Android Keystore wraps it " +
                        "for saved DMR channel assignments.",
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val savedKey = secureBuffer.consume() ?: return@Button
                    entryCount = 0
                    try {
                        // The name is trimmed here, so "  Ops  " is saved as "Ops". If onSave
                        // throws, finally still zeroes the bytes, but onDismiss is skipped because
                        // the exception propagates.
                        onSave(profileAlias.trim(), selectedKeyId, savedKey)
                    } finally {
                        savedKey.fill(0)
                    }
                    onDismiss()
                },
                enabled = canSave,
            ) { Text("Use this ARC4 key") }
        },
        dismissButton = {
            TextButton(onClick = { clearAndDismiss() }) { Text("Cancel") }
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    )
}

/** Blocking final confirmation before ARC4 transmit is allowed. */
@Composable
fun OwnerTestArc4TxAuthorizationDialog(onDismiss: () -> Unit, onAuthorize: () -> Unit) {
    // onAuthorize runs before onDismiss, so the grant is recorded before the dialog closes. Back
    // press dismisses without authorizing, and taps outside the dialog are ignored.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onAuthorize(); onDismiss() }) { Text("Authorize ARC4 TX") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Authorize ARC4 Transmit?") },
        text = {
            Text(
                "Receive privacy is still unrestricted. This only allows " +
                    "transmission after you press PTT on the next voice screen.",
            )
        },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    )
}

/**
 * The name must still be non-blank after normalizing. A name of "!!!" reduces to "" and blocks
 * saving even with 10 digits entered.
 */
fun arc4ProfileSaveEnabled(alias: String, secretCount: Int): Boolean =
    normalizeArc4ProfileAlias(alias).isNotBlank() && arc4WrapAndSaveEnabled(secretCount)

/**
 * Keeps letters, digits, spaces, '.', '_' and '-', then cuts the result to 32 characters. The
 * result can still have leading or trailing spaces, which are trimmed only at save.
 */
fun normalizeArc4ProfileAlias(value: String): String =
    value.filter { it.isLetterOrDigit() || it == ' ' || it in "._-" }.take(32)

/**
 * Only an exact count of 10 passes; both 9 and 11 are rejected.
 */
fun arc4WrapAndSaveEnabled(secretCount: Int): Boolean =
    secretCount == 10

/**
 * Labels are indexed by digit value: 10 becomes "A" and 15 becomes "F", matching the values sent
 * to append.
 */
val ARC4_HEX_LABELS: List<String> = (0..15).map { it.toString(radix = 16).uppercase() }
val ARC4_HEX_KEYPAD_ROWS: List<List<Int>> = (0..15).chunked(4)
