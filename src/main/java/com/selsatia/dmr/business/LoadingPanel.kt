/*
 * Shows a full-width card with a 20 dp spinner beside a secondary-coloured message, for screens
 * waiting on a load.
 */
package com.selsatia.dmr.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors

/** Full-width card with a spinner and what is being loaded. */
@Composable
internal fun LoadingPanel(message: String) {
    LinkdCard(Modifier.fillMaxWidth()) {
        // Vertical centring keeps the small spinner level with the text line, and the 12 dp
        // spacing is the only gap between them.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Text(message, color = LinkdColors.textSecondary)
        }
    }
}
