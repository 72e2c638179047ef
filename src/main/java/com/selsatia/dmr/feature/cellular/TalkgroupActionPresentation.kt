/*
 * Holds a talkgroup action's label, color, optional button label and command, which defaults to
 * NONE.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.ui.graphics.Color

data class TalkgroupActionPresentation(
    val label: String,
    val color: Color,
    val buttonLabel: String? = null,
    val command: CellularTalkgroupActionCommand = CellularTalkgroupActionCommand.NONE,
)
