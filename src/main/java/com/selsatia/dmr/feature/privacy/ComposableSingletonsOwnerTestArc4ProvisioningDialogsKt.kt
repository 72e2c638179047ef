/*
 * Supplies fixed-text composable lambdas for the owner-test ARC4 provisioning dialogs, each stored
 * once in a top-level val so callers pass the same object rather than building a new lambda.
 * Button labels take a RowScope receiver so they fit row-content slots. Titles, field labels and
 * the body text take no receiver, so they fit plain composable slots.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val wrapAndSaveLabel: @Composable RowScope.() -> Unit = { Text(text = "WRAP AND SAVE") }

/**
 * Has the same text as cancelLabel on the privacy screen but is a separate val, so editing one
 * does not change the other.
 */
internal val ownerTestCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "CANCEL") }

internal val enhancedPrivacyKeyTitle: @Composable () -> Unit = { Text(text = "Enhanced Privacy key") }

internal val backspaceLabel: @Composable RowScope.() -> Unit = { Text(text = "Backspace") }

internal val clearKeyLabel: @Composable RowScope.() -> Unit = { Text(text = "Clear key") }

internal val keyNameLabel: @Composable () -> Unit = { Text(text = "Key name") }

internal val keyNameExampleLabel: @Composable () -> Unit = {
    Text(text = "Example: Dispatch or Event key")
}

/**
 * This label and plusOneLabel only render their text; the step they stand for is handled wherever
 * they are passed as content.
 */
internal val minusOneLabel: @Composable RowScope.() -> Unit = { Text(text = "-1") }

internal val plusOneLabel: @Composable RowScope.() -> Unit = { Text(text = "+1") }

internal val authorizeSessionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "AUTHORIZE THIS SESSION")
}

internal val keepPttOffLabel: @Composable RowScope.() -> Unit = { Text(text = "KEEP PTT OFF") }

internal val authorizeEncryptedPttTitle: @Composable () -> Unit = {
    Text(text = "Authorize encrypted PTT?")
}

/**
 * The 4.dp top padding separates this long paragraph from whatever sits above it in the slot where
 * it is placed.
 */
internal val authorizeEncryptedPttBody: @Composable () -> Unit = {
    Text(text = "This enables PTT for the current acknowledged V012 ARC4 radio session on the bound CJ-1. The physical side button can then work with the screen off or another app open while the radio service remains running. It is revoked on disconnect, channel change, clear, fault, or explicit OFF. Use only your authorized radio and frequency.", modifier = Modifier.padding(top = 4.dp))
}
