package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * None of these lambdas captures state, so each stored instance can be shared across call sites
 * and recompositions instead of being rebuilt.
 */
internal object `ComposableSingletons$CellularAccountRadioExperienceKt` {
    val `lambda$1257079813`: @Composable RowScope.() -> Unit = {
        Text("CHECK STATUS")
    }
    val `lambda$1185100626`: @Composable RowScope.() -> Unit = {
        Text("ACCEPT")
    }
    val `lambda$-314293356`: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }
    val `lambda$-457316389`: @Composable RowScope.() -> Unit = {
        Text("CONFIRM")
    }
    /**
     * The LazyItemScope receiver means this can only be emitted inside a lazy list item.
     */
    val `lambda$855480785`: @Composable LazyItemScope.() -> Unit = {
        Text("No active app sessions are reported right now.")
    }
    val `lambda$-1224017623`: @Composable () -> Unit = {
        Text("3–300 characters • recorded by the server")
    }
    /**
     * Separate from the other CANCEL instance, so changing one label leaves the other unchanged.
     */
    val `lambda$-866858196`: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }
    val `lambda$-1611098922`: @Composable () -> Unit = {
        Text("Reason (required)")
    }
    val `lambda$1219974169`: @Composable RowScope.() -> Unit = {
        Text("CLOSE")
    }
    val `lambda$-1312736224`: @Composable () -> Unit = {
        Text("RADIO DIRECTORY")
    }
    val `lambda$-1548805191`: @Composable RowScope.() -> Unit = {
        Text("DECLINE")
    }
    val `lambda$328080222`: @Composable RowScope.() -> Unit = {
        Text("RETRY EXACT ACTION")
    }
    val `lambda$-1552361924`: @Composable RowScope.() -> Unit = {
        Text("RING ACTIVE APP")
    }
}
