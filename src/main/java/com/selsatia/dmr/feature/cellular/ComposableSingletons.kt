/*
 * Holds fixed Compose content lambdas in a singleton object, so each lambda is created once and
 * can be passed by reference into content slots instead of being rebuilt inline on every
 * recomposition. The receiver type of each lambda decides where it fits: LazyItemScope lambdas go
 * into lazy list items, RowScope lambdas into button labels, and ColumnScope into a Card body.
 * warningCardItem composes warningCardContent as its Card content, so changing the warning text
 * there changes the card.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.ui.LinkdColors

/**
 * Static composable content shared by the cellular dashboard screen.
 */
object ComposableSingletons {
  /**
   * Adds a 4.dp vertical gap, for use as its own item between lazy list entries.
   */
  val itemSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(4.dp)) }
  /**
   * The Column fills the card width and pads 14.dp on every side, and spacedBy(4.dp) separates the
   * bold heading from the smaller secondary-colored explanation.
   */
  val warningCardContent: @Composable (ColumnScope.() -> Unit) = { Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) { Text("SCREEN-OFF CALL ALERTS UNAVAILABLE", color = LinkdColors.warning, fontWeight = FontWeight.Bold); Text("Notification access is off. Cellular PTT is not blocked; incoming rings may be missed while the screen is locked.", color = LinkdColors.textSecondary, style = MaterialTheme.typography.bodySmall) } }
  /**
   * The 1.dp border uses the same warning color as the heading inside, so the whole card reads as
   * a warning.
   */
  val warningCardItem: @Composable (LazyItemScope.() -> Unit) = { Card(colors = CardDefaults.cardColors(containerColor = LinkdColors.surface), border = BorderStroke(1.dp, LinkdColors.warning), content = warningCardContent) }
  val openTestButtonText: @Composable (RowScope.() -> Unit) = { Text("OPEN REAL CELLULAR TEST") }
  val disconnectPttButtonText: @Composable (RowScope.() -> Unit) = { Text("DISCONNECT CELLULAR PTT") }
  val requiredBeforeAvailableText: @Composable (LazyItemScope.() -> Unit) = { Text("REQUIRED BEFORE AVAILABLE", color = LinkdColors.textSecondary, fontWeight = FontWeight.Bold) }
  /**
   * Same label as allowMicrophoneButtonText, kept as a separate lambda for the outlined button.
   */
  val allowMicrophoneOutlinedText: @Composable (RowScope.() -> Unit) = { Text("ALLOW MICROPHONE") }
  val doneButtonText: @Composable (RowScope.() -> Unit) = { Text("DONE") }
  /**
   * A plain list item with a shorter version of the locked-screen warning, with no card or border
   * around it.
   */
  val lockedWarningItem: @Composable (LazyItemScope.() -> Unit) = { Text("Call alerts may be missed while the screen is locked.", color = LinkdColors.warning, style = MaterialTheme.typography.bodySmall) }
  val disconnectCellularButtonText: @Composable (RowScope.() -> Unit) = { Text("DISCONNECT CELLULAR") }
  val allowMicrophoneButtonText: @Composable (RowScope.() -> Unit) = { Text("ALLOW MICROPHONE") }
}
