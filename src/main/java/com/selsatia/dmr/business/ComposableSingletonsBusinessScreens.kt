/*
 * Holds fixed pieces of business-screen UI as composable lambdas kept in one object, so each is
 * created once and reused by reference. The pieces are spacers, a progress bar, a back icon, text
 * labels and a loading card. Each receiver type limits where a piece can go: LazyItemScope for
 * lazy list items, RowScope or ColumnScope for row or column content, and no receiver for plain
 * composable slots. The object shares no mutable state.
 */
package com.selsatia.dmr.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors

internal object ComposableSingletonsBusinessScreensKt {
  internal val `lambda$-911034058`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(2.dp))
  }

  internal val `lambda$1471754589`: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, "Back")
  }

  internal val `lambda$1580672542`: @Composable RowScope.() -> Unit = {
    Text("REFRESH")
  }

  /**
   * A LinearProgressIndicator given no progress value draws its indeterminate, animated form,
   * stretched here to the item's full width.
   */
  internal val `lambda$-387897605`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
  }

  internal val `lambda$-1810131819`: @Composable RowScope.() -> Unit = {
    Text("DISMISS")
  }

  internal val `lambda$565459717`: @Composable RowScope.() -> Unit = {
    Text("ENTER BUSINESS INVITATION")
  }

  internal val `lambda$-672359340`: @Composable ColumnScope.() -> Unit = {
    Text("LOADING BUSINESS WORKSPACES", fontWeight = FontWeight.Bold)
    Text("Checking your organization access…", color = LinkdColors.textSecondary)
  }

  /**
   * Wraps the loading title and subtitle lambda in BusinessCard. The inner val is read only when
   * this lambda runs, and by then every field of the object is already initialized.
   */
  internal val `lambda$-1335791902`: @Composable LazyItemScope.() -> Unit = {
    BusinessCard { `lambda$-672359340`() }
  }

  internal val `lambda$-1471819199`: @Composable LazyItemScope.() -> Unit = {
    Text("WORKSPACE", fontWeight = FontWeight.Bold)
  }

  /**
   * Like the back icon, this has no receiver, so it can fill any plain composable slot.
   */
  internal val `lambda$912514843`: @Composable () -> Unit = {
    Text("43-character invitation token")
  }

  internal val `lambda$959863685`: @Composable RowScope.() -> Unit = {
    Text("ACCEPT INVITATION")
  }

  internal val `lambda$1950046143`: @Composable RowScope.() -> Unit = {
    Text("OPEN LINK'D COMMAND")
  }

  /**
   * This 18.dp spacer leaves a wider gap between list items than the 2.dp spacer does.
   */
  internal val `lambda$-1558749603`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(18.dp))
  }
}
