/*
 * Keeps two composable lambdas in object fields so each is built once and then shared: a 24 dp
 * lazy-list spacer, and a row that shows a download icon with an export label.
 */
package com.selsatia.dmr.feature.analyzer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$AnalyzerScreenKt` {
  internal val `lambda$354804124`: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(24.dp))
  }

  internal val `lambda$456208909`: @Composable RowScope.() -> Unit = @Composable {
    // A null contentDescription leaves the icon out of accessibility, because the text beside it
    // already names the action.
    Icon(imageVector = Icons.Rounded.Download,
        contentDescription = null)
    Text(text = "EXPORT SANITIZED SESSION")
  }
}
