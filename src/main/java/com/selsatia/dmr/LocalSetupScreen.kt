/*
 * Renders a scrolling local setup form that collects a profile name, DMR ID, call sign and channel
 * list name, and hands them to the caller through onSave. Each field's text lives in saveable
 * state and is trimmed or filtered as the user types, so the stored value is already within its
 * limits. Nothing is saved or sent here. Pressing the button passes the four current strings, in
 * order, to onSave, and the caller decides what happens next.
 */
package com.selsatia.dmr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors

/**
 * Shown under the title in the primary color to state the scope of the setup.
 */
const val LOCAL_SETUP_SCOPE_COPY = "Local CJ-1 RF setup - no account or registration"

/**
 * Shown as the footer text next to the lock icon at the bottom of the screen.
 */
const val LOCAL_SETUP_TRANSPORT_COPY =
    "Create this local RF profile now, then connect a real CJ-1 to use it on RF. " +
        "The CJ-1 RF system remains the primary radio path, and this screen does not " +
        "upload your profile. Cellular PTT and Offline Mesh are integrated add-ons: " +
        "when separately provisioned and available, Cellular PTT may use its " +
        "cellular/internet network and Offline Mesh may use nearby-device Wi-Fi transports."

/**
 * onSave gets the four strings in the order profileName, radioId, callSign, channelsName, so
 * callers must keep that order when they read the arguments.
 */
@Composable
fun LocalSetupScreen(
    onSave: (
        profileName: String,
        radioId: String,
        callSign: String,
        channelsName: String,
    ) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps each value across configuration changes such as rotation. The two
    // name fields start with defaults, while the DMR ID and call sign start empty.
    var profileName by rememberSaveable { mutableStateOf("My Radio") }
    var radioId by rememberSaveable { mutableStateOf("") }
    var callSign by rememberSaveable { mutableStateOf("") }
    var channelsName by rememberSaveable { mutableStateOf("My Channels") }

    // imePadding comes before verticalScroll, so the on-screen keyboard shrinks the scroll
    // viewport and the lower fields can still be scrolled into view. The padding comes after the
    // scroll, so it applies inside the scrolling content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Rounded.Radio,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Column {
                Text(
                    text = "Set up Link'd DMR",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = LOCAL_SETUP_SCOPE_COPY,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(18.dp))
        LinkdCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // take(40) cuts longer input, so pasting 45 characters keeps only the first 40.
                OutlinedTextField(
                    value = profileName,
                    onValueChange = { profileName = it.take(40) },
                    label = { Text("Main Radio") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The digit filter runs on every edit because the Number keyboard type is only a
                // hint and pasted text can contain anything. For example, pasting "31-2 45 678 9"
                // keeps the digits "312456789", and take(8) then stores "31245678".
                OutlinedTextField(
                    value = radioId,
                    onValueChange = { value ->
                        radioId = value.filter(Char::isDigit).take(8)
                    },
                    label = { Text("DMR ID") },
                    supportingText = { Text("Digits only") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // KeyboardCapitalization.Characters only asks the keyboard for capitals, so pasted
                // lowercase text is kept as typed. Input is cut to 16 characters.
                OutlinedTextField(
                    value = callSign,
                    onValueChange = { callSign = it.take(16) },
                    label = { Text("Call sign") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = channelsName,
                    onValueChange = { channelsName = it.take(40) },
                    label = { Text("CJ-1 RF channels") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // The button is always enabled and passes the values without further checks, so
                // onSave can receive an empty DMR ID or call sign.
                Button(
                    onClick = {
                        onSave(profileName, radioId, callSign, channelsName)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                ) {
                    Text("Save & Continue")
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This icon is also decorative (null description) and uses the success tint from
            // LinkdColors.
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = null,
                tint = LinkdColors.success,
            )
            Text(
                text = LOCAL_SETUP_TRANSPORT_COPY,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
