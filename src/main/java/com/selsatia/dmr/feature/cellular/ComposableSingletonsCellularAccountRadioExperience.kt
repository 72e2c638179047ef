/*
 * Holds fixed composable lambdas that each render one Material3 Text with a constant label or
 * message. Their receiver types differ: RowScope, LazyItemScope or none, so each matches the
 * content slot type it can be passed to.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As object properties, each lambda is created once and the same instance is shared by every
 * caller.
 */
internal object `ComposableSingletons$CellularAccountRadioExperienceKt` {
    /**
     * The RowScope receiver fits row content slots, such as Material3 button content.
     */
    val checkStatusLabel: @Composable RowScope.() -> Unit = {
        Text("CHECK STATUS")
    }
    val acceptLabel: @Composable RowScope.() -> Unit = {
        Text("ACCEPT")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("CONFIRM")
    }
    /**
     * The LazyItemScope receiver lets this be passed as an item body inside a lazy list.
     */
    val noActiveSessionsText: @Composable LazyItemScope.() -> Unit = {
        Text("No active app sessions are reported right now.")
    }
    /**
     * Takes no receiver, so it fits plain composable slots.
     */
    val reasonLengthHint: @Composable () -> Unit = {
        Text("3–300 characters • recorded by the server")
    }
    /**
     * Renders the same text as cancelLabel but is a separate lambda instance.
     */
    val secondCancelLabel: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }
    val reasonLabel: @Composable () -> Unit = {
        Text("Reason (required)")
    }
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("CLOSE")
    }
    val radioDirectoryTitle: @Composable () -> Unit = {
        Text("RADIO DIRECTORY")
    }
    val declineLabel: @Composable RowScope.() -> Unit = {
        Text("DECLINE")
    }
    val retryExactActionLabel: @Composable RowScope.() -> Unit = {
        Text("RETRY EXACT ACTION")
    }
    val ringActiveAppLabel: @Composable RowScope.() -> Unit = {
        Text("RING ACTIVE APP")
    }
}
