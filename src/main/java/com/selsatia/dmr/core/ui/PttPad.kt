/*
 * Draws the large push-to-talk surface, whose color and text reflect readiness and transmit state.
 * All touch and key handling is left to the caller's modifier.
 */
package com.selsatia.dmr.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The hold-to-talk pad of the radio, cellular and mesh screens; [input] carries its gestures and keys. */
@Composable
fun PttPad(description: String, label: String, ready: Boolean, transmitting: Boolean, input: Modifier) {
    // The input modifier is chained last, after the background and the accessibility description,
    // so its handlers cover the whole 120 dp pad.
    Box(
        Modifier
            .fillMaxWidth()
            .height(120.dp)
            .background(
                when {
                    // Not ready wins over transmitting, so a pad that loses readiness mid-transmit
                    // shows the disabled color.
                    !ready -> LinkdColors.disabled
                    transmitting -> LinkdColors.transmit
                    else -> LinkdColors.primaryBlue
                },
                RoundedCornerShape(20.dp),
            )
            .semantics { contentDescription = description }
            .then(input),
        contentAlignment = Alignment.Center,
    ) {
        // While transmitting, the caller's label is replaced by TRANSMITTING.
        Text(if (transmitting) "TRANSMITTING" else label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = LinkdColors.textPrimary)
    }
}
