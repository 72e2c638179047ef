/*
 * Holds fixed Compose content blocks, each of which draws one Text string. They are vals in an
 * object, so each lambda is built once and the same instance is handed out on every recomposition.
 * Blocks with a RowScope receiver fit row-shaped slots such as button contents. Blocks with no
 * receiver fit generic slots such as a dialog title or body.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The suppression covers the RowScope and LazyItemScope receivers, which the bodies declare but
 * never use.
 */
@Suppress("UnusedReceiverParameter")
object `ComposableSingletons$CompactCj1DirectoryUiKt` {
    internal val `lambda$858006025`: @Composable RowScope.() -> Unit = {
        Text("CONFIRM")
    }

    internal val `lambda$-1732616744`: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    internal val `lambda$-1823384722`: @Composable () -> Unit = {
        Text("Reason")
    }

    /**
     * The escapes draw a bullet and an en dash, giving the hint "Required • 3–300 characters".
     * Nothing in this block checks the length it describes.
     */
    internal val `lambda$-1649573765`: @Composable () -> Unit = {
        Text("Required \u2022 3\u2013300 characters")
    }

    internal val `lambda$990370280`: @Composable RowScope.() -> Unit = {
        Text("CLOSE")
    }

    internal val `lambda$642051887`: @Composable () -> Unit = {
        Text("Active Linkd radios")
    }

    internal val `lambda$-2021908272`: @Composable RowScope.() -> Unit = {
        Text("CHECK STATUS")
    }

    internal val `lambda$1666054359`: @Composable RowScope.() -> Unit = {
        Text("RETRY EXACT")
    }

    internal val `lambda$-474411050`: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    /**
     * The LazyItemScope receiver lets this notice be placed directly as an item in a lazy list.
     */
    internal val `lambda$1240443296`: @Composable LazyItemScope.() -> Unit = {
        Text("No active app sessions are reported. This list is presence metadata only; it never opens covert audio.")
    }

    internal val `lambda$1440828862`: @Composable RowScope.() -> Unit = {
        Text("RING ACTIVE APP")
    }

    internal val `lambda$23758684`: @Composable RowScope.() -> Unit = {
        Text("ACCEPT")
    }

    internal val `lambda$1485676651`: @Composable RowScope.() -> Unit = {
        Text("DECLINE")
    }

    internal val `lambda$-1117186155`: @Composable () -> Unit = {
        Text("Call alert")
    }
}
