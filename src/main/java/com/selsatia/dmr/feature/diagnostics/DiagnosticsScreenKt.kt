/*
 * Fixed composable content for the diagnostics screen: section headers and a spacer for lazy-list
 * items, plus icon-and-label rows used as action button content. Each value is one shared lambda
 * with no captured state, so the screen can pass it straight into an item or button slot.
 */
package com.selsatia.dmr.feature.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.ui.SectionHeader

// Shared composable content used by the diagnostics screen's list items and buttons.
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$DiagnosticsScreenKt` {
    /**
     * The LazyItemScope receiver means this content can only be used inside a lazy-list item
     * builder.
     */
    internal val `lambda$-1332790613`: @Composable() (LazyItemScope.() -> Unit) = {
        SectionHeader("Live radio state")
    }

    internal val `lambda$-1739814099`: @Composable() (LazyItemScope.() -> Unit) = {
        SectionHeader("Privacy command visibility")
    }

    internal val `lambda$-2146837585`: @Composable() (LazyItemScope.() -> Unit) = {
        SectionHeader("Integrated transports")
    }

    /**
     * The RowScope receiver places the icon before the uppercase label. The icon has a null
     * contentDescription because the text beside it already names the action.
     */
    internal val `lambda$-544767709`: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Rounded.HealthAndSafety, contentDescription = null)
        Text("VALIDATE ACTIVE APP CHANNEL")
    }

    /**
     * Same icon-then-label row layout as the other button contents.
     */
    internal val `lambda$-574206010`: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Rounded.Refresh, contentDescription = null)
        Text("REFRESH")
    }

    /**
     * Uses the same HealthAndSafety icon as the validate button, so the two buttons differ only in
     * their labels.
     */
    internal val `lambda$-1265246557`: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Rounded.HealthAndSafety, contentDescription = null)
        Text("RECONNECT")
    }

    internal val `lambda$209036315`: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Rounded.RestartAlt, contentDescription = null)
        Text("RESTART SERVICE")
    }

    internal val `lambda$-16358890`: @Composable() (RowScope.() -> Unit) = {
        Icon(Icons.Rounded.Download, contentDescription = null)
        Text("EXPORT")
    }

    /**
     * Adds 24 dp of vertical space as a separate list item.
     */
    internal val `lambda$994250861`: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(24.dp))
    }
}
