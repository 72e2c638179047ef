/*
 * Holds four prebuilt composable blocks for a provisioning screen: a heading item and a footer
 * note for a lazy list, plus the icon-and-label contents of two row buttons for importing a QR
 * payload and scanning a QR code. Each field wraps its block once with composableLambdaInstance
 * under a fixed integer key. It then casts the result back to a three-argument function of scope,
 * Composer and Int, so callers can pass it wherever slot content is expected.
 */
package com.selsatia.dmr

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The suppression covers the unchecked casts from the Any returned by itemContent and rowContent
 * to the typed Function3 of each field.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ProvisioningScreenKt` {
    /**
     * Heading item: a bold title above a subtitle in the theme's onSurfaceVariant colour, the
     * column pushed 6dp down from the item's top.
     */
    internal val `lambda$-701483915`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -701483915, false, itemContent {
        Column(modifier = Modifier.padding(top = 6.dp)) {
            Text(
                "Device Provisioning", style = MaterialTheme.typography.headlineSmall, fontWeight = (FontWeight.Bold),
            )
            Text(
                "Signed Radio ID identity · no account or registration", color = (MaterialTheme.colorScheme.onSurfaceVariant),
            )
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Content for the import button row; the icon has no content description, so the label text is
     * what names the action.
     */
    internal val `lambda$353184918`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        353184918, false, rowContent {
        Icon(imageVector = Icons.Rounded.FileOpen, contentDescription = null)
        Text(
            "IMPORT QR PAYLOAD", modifier = Modifier.padding(
            start = 8.dp
        ))
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same layout as the import row, with the scanner icon and its own label, both 8dp apart.
     */
    internal val `lambda$295546648`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        295546648, false, rowContent {
        Icon(
            imageVector = Icons.Rounded.QrCodeScanner, contentDescription = null,

        )
        Text(
            "SCAN QR", modifier = Modifier.padding(
            start = 8.dp
        ))
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Footer item: the note in small body text, followed by an 18dp spacer that leaves a gap after
     * it.
     */
    internal val `lambda$-201019556`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -201019556, false, itemContent {
        Text(
            "Provisioning authorizes cellular/mesh identity only after their independent " +
                    "gates pass. It never replaces the CJ-1 RF path and cannot enable Enhanced " +
                    "Privacy.", color = (MaterialTheme.colorScheme.onSurfaceVariant),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(18.dp))
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    // Gives the composable block its receiver type so it can be handed to composableLambdaInstance.
    private fun itemContent(content: @Composable LazyItemScope.() -> Unit): Any = content

    /**
     * RowScope counterpart of itemContent, used by both button fields.
     */
    private fun rowContent(content: @Composable RowScope.() -> Unit): Any = content
}
