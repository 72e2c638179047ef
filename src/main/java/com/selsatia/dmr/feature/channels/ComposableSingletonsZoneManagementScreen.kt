/*
 * Holds fixed Compose slot contents (button labels, icons and a field label) as values of one
 * singleton object, so each lambda is created once and the same instance is passed wherever it is
 * used. Values typed with a RowScope receiver fit row-scoped content slots such as a button's
 * body, while plain lambdas fit icon or label slots. None of them hold state or depend on call
 * order.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable contents used by the zone management screen.
internal object ComposableSingletonsZoneManagementScreen {
    // Spacer at the end of the zone list.
    val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The RowScope receiver means this can only be passed where row-scoped content is expected.
     */
    val selectButtonContent: @Composable RowScope.() -> Unit = {
        Text("SELECT")
    }

    /**
     * The content description is what accessibility services announce, since the icon shows no
     * text.
     */
    val editZoneIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Edit, contentDescription = "Edit zone")
    }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text("DELETE")
    }

    val duplicateZoneIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = "Duplicate zone")
    }

    /**
     * The icon's description is null because the "ADD ZONE" text beside it already labels the
     * button, so a screen reader does not announce it twice.
     */
    val addZoneButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.Add, contentDescription = null)
        Text("ADD ZONE")
    }

    val moveZoneUpIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.ArrowUpward, contentDescription = "Move zone up")
    }

    val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text("DONE")
    }

    /**
     * A plain lambda with no receiver, so it fits a text field's label slot.
     */
    val zoneNameLabel: @Composable () -> Unit = {
        Text("Zone name")
    }

    val moveZoneDownIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.ArrowDownward, contentDescription = "Move zone down")
    }

    /**
     * Same content as editCancelButtonContent, but each is a separate instance.
     */
    val deleteCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    val editCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("CANCEL")
    }

    /**
     * Shown for the option that represents no selection.
     */
    val noneOptionText: @Composable () -> Unit = {
        Text("NONE")
    }

    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text("SAVE")
    }
}
