/*
 * Holds fixed Compose content for a radio dashboard: lazy-list spacers, button labels, a
 * stop-and-disconnect confirmation message, lone icons and icon-plus-label rows. Each block is a
 * val in an object, so it is built once and reused as the same lambda instance across
 * recompositions. The receiver type shows which slot a block fits: LazyItemScope for list items,
 * RowScope for row contents, and none for generic slots.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Battery5Bar
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Suppressed because the LazyItemScope and RowScope receivers go unused in every body.
 */
@Suppress("UnusedReceiverParameter")
object `ComposableSingletons$RadioDashboardScreenKt` {
    /**
     * This 1 dp spacer, used as a list item, puts a thin gap between neighbouring items; the 14 dp
     * spacer below puts in a larger gap.
     */
    internal val `lambda$864989893`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(1.dp))
    }

    internal val `lambda$-1884673661`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(14.dp))
    }

    internal val `lambda$-1280776793`: @Composable RowScope.() -> Unit = {
        Text("STOP RADIO")
    }

    internal val `lambda$-1252556040`: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    internal val `lambda$-137463789`: @Composable () -> Unit = {
        Text("Stop and disconnect radio?")
    }

    internal val `lambda$-86420174`: @Composable () -> Unit = {
        Text("This force-releases PTT, stops scanning or receive monitoring, and disconnects the local CJ-1 RF hardware. Your local codeplug is kept.")
    }

    internal val `lambda$712642567`: @Composable RowScope.() -> Unit = {
        Text("RETURN TO CJ-1 RF")
    }

    /**
     * The icon has a null content description, so the DISCONNECT text is what identifies this
     * button. The 6 dp start padding keeps the text clear of the icon.
     */
    internal val `lambda$-300354771`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.PowerSettingsNew, contentDescription = null)
        Text(text = "DISCONNECT", modifier = Modifier.padding(start = 6.dp), fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1037391533`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.PersonAdd, contentDescription = null)
        Text("ADD TO CONTACTS")
    }

    /**
     * Icon-only blocks with a null content description carry no accessible label of their own.
     */
    internal val `lambda$-1983186867`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.GraphicEq, contentDescription = null)
    }

    internal val `lambda$-227003082`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Battery5Bar, contentDescription = null)
    }

    internal val `lambda$1883688277`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Search, contentDescription = null)
    }

    /**
     * maxLines = 1 keeps each label on a single line within the row instead of wrapping beside its
     * icon.
     */
    internal val `lambda$-1241123106`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.Map, contentDescription = null)
        Text(text = "CHANNELS", maxLines = 1)
    }

    internal val `lambda$2109151893`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.GraphicEq, contentDescription = null)
        Text(text = "HEARD", maxLines = 1)
    }

    internal val `lambda$-1922118378`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.Search, contentDescription = null)
        Text(text = "SCAN", maxLines = 1)
    }
}
