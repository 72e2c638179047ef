/*
 * Draws a radio control panel in Compose as four stacked bands: a status rail, a channel hero
 * card, a metric strip and an action rail. The caller first picks a layout with
 * professionalRadioChromeLayout from the screen size in dp and passes it to
 * ProfessionalRadioChrome. That function reduces it to one compact flag, which each band reads for
 * its height, spacing, padding and text styles. Each band turns a ProfessionalRadioTone into a
 * color through toneColor, so a single tone value sets the fill, border and text colors together.
 * The hero card and each action become clickable only when a click handler is supplied.
 */
package com.selsatia.dmr.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Both limits must hold and both are inclusive. For example, 330x600 or 320x560 gives COMPACT_CJ1,
 * while 320x640 or 360x560 gives EXPANDED_PHONE.
 */
fun professionalRadioChromeLayout(
    screenWidthDp: Int,
    screenHeightDp: Int
): ProfessionalRadioChromeLayout = if (screenWidthDp <= 330 && screenHeightDp <= 600) {
    ProfessionalRadioChromeLayout.COMPACT_CJ1
} else {
    ProfessionalRadioChromeLayout.EXPANDED_PHONE
}

@Composable
fun ProfessionalRadioChrome(
    contextLabel: String,
    channelName: String,
    operationLabel: String,
    operationTone: ProfessionalRadioTone,
    channelDetail: String,
    activityLine: String,
    statuses: List<ProfessionalRadioStatusUi>,
    metrics: List<ProfessionalRadioMetricUi>,
    actions: List<ProfessionalRadioActionUi>,
    layout: ProfessionalRadioChromeLayout,
    modifier: Modifier = Modifier,
    onOpenChannel: (() -> Unit)? = null
) {
    // Each rail gives one equal-weight cell per item, so each list must hold exactly four entries.
    // Any other count throws IllegalArgumentException during composition.
    require(statuses.size == 4) { "Professional radio status rail requires exactly four cells." }
    require(metrics.size == 4) { "Professional radio metric strip requires exactly four cells." }
    require(actions.size == 4) { "Professional radio action rail requires exactly four cells." }

    // Only COMPACT_CJ1 counts as compact; any other layout value renders the expanded sizes. The
    // child bands see nothing of the layout except this flag.
    val compact = layout == ProfessionalRadioChromeLayout.COMPACT_CJ1
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp)
    ) {
        // The bands run top to bottom in this order, with 5 dp gaps when compact and 8 dp
        // otherwise.
        StatusRail(statuses = statuses, compact = compact)
        ChannelHero(
            contextLabel = contextLabel,
            channelName = channelName,
            operationLabel = operationLabel,
            tone = operationTone,
            channelDetail = channelDetail,
            activityLine = activityLine,
            compact = compact,
            onClick = onOpenChannel
        )
        MetricStrip(metrics = metrics, compact = compact)
        ActionRail(actions = actions, compact = compact)
    }
}

/**
 * Lays out each status as an equal-width cell using weight(1f), 48 dp tall when compact and 58 dp
 * otherwise.
 */
@Composable
private fun StatusRail(statuses: List<ProfessionalRadioStatusUi>, compact: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 48.dp else 58.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 7.dp),
        verticalAlignment = Alignment.Top
    ) {
        statuses.forEach { status ->
            val tone = status.tone.toneColor()
            // The cell exposes accessibilityLabel as its description. Because mergeDescendants is
            // false, the two child texts stay separate semantics nodes. NEUTRAL gets a fainter
            // 0.05 fill than the other tones (0.11), and the border is the tone color at half
            // alpha.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .semantics(mergeDescendants = false) {
                        contentDescription = status.accessibilityLabel
                    },
                shape = MaterialTheme.shapes.small,
                color = tone.copy(
                    alpha = if (status.tone == ProfessionalRadioTone.NEUTRAL) 0.05f else 0.11f
                ),
                contentColor = tone,
                border = BorderStroke(1.dp, tone.copy(alpha = 0.5f))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 4.dp, vertical = 3.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The label always uses onSurfaceVariant whatever the tone. The value text
                    // below sets no color, so it takes the tone through the Surface's
                    // contentColor.
                    Text(
                        text = status.label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = status.value,
                        style = if (compact) {
                            MaterialTheme.typography.labelSmall
                        } else {
                            MaterialTheme.typography.labelLarge
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Builds the channel card, 96 dp tall when compact and 132 dp otherwise, with a tone-colored
 * border at 0.72 alpha.
 */
@Composable
private fun ChannelHero(
    contextLabel: String,
    channelName: String,
    operationLabel: String,
    tone: ProfessionalRadioTone,
    channelDetail: String,
    activityLine: String,
    compact: Boolean,
    onClick: (() -> Unit)?
) {
    val toneColor = tone.toneColor()
    val modifier = Modifier
        .fillMaxWidth()
        .height(if (compact) 96.dp else 132.dp)
        .semantics(mergeDescendants = false) {
            // The spoken description joins the context label, channel name, operation label and
            // activity line; channelDetail is not included. For example, "Zone 1", "Ops", "RX" and
            // "TG 9" read as "Zone 1. Channel Ops. RX. TG 9". ". Open channels" is added only when
            // the card is clickable.
            contentDescription = buildString {
                append("$contextLabel. Channel $channelName. $operationLabel. $activityLine")
                if (onClick != null) append(". Open channels")
            }
        }
    // Holding the body in one lambda lets both Surface branches below draw the same content.
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 4 dp stripe in the tone color runs down the card's left edge.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(toneColor)
            )
            // SpaceBetween spreads the three or four text rows over the fixed card height instead
            // of stacking them at the top.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(horizontal = if (compact) 9.dp else 13.dp, vertical = if (compact) 6.dp else 10.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = contextLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = channelName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = if (compact) {
                        MaterialTheme.typography.titleLarge
                    } else {
                        MaterialTheme.typography.headlineSmall
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Black
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The operation pill has no weight, so its width follows its one-line label.
                    // The detail text beside it gets the remaining width.
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = toneColor.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, toneColor.copy(alpha = 0.58f)),
                        contentColor = toneColor
                    ) {
                        Text(
                            text = operationLabel,
                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            fontWeight = FontWeight.Black
                        )
                    }
                    // Compact mode has no separate activity row. So when the tone is RECEIVE or
                    // TRANSMIT, the activity line takes this slot; for any other tone the channel
                    // detail shows here. In expanded mode this slot always shows channelDetail.
                    Text(
                        text = if (compact && (
                                tone == ProfessionalRadioTone.RECEIVE ||
                                    tone == ProfessionalRadioTone.TRANSMIT
                                )
                        ) {
                            activityLine
                        } else {
                            channelDetail
                        },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold
                    )
                }
                // This fourth row appears only in expanded mode. It uses the tone color during
                // RECEIVE or TRANSMIT and onSurfaceVariant otherwise.
                if (!compact) {
                    Text(
                        text = activityLine,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (
                            tone == ProfessionalRadioTone.RECEIVE ||
                            tone == ProfessionalRadioTone.TRANSMIT
                        ) {
                            toneColor
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }

    // Two branches are needed because the clickable Surface overload takes a non-null onClick.
    // With a null handler the card gets the plain Surface and no click handling.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, toneColor.copy(alpha = 0.72f)),
            content = content
        )
    } else {
        Surface(
            modifier = modifier,
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, toneColor.copy(alpha = 0.72f)),
            content = content
        )
    }
}

/**
 * Draws one outlined surface holding the four metrics as equal-width columns, 43 dp tall when
 * compact and 56 dp otherwise.
 */
@Composable
private fun MetricStrip(metrics: List<ProfessionalRadioMetricUi>, compact: Boolean) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 43.dp else 56.dp),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            metrics.forEach { metric ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The label sets maxLines 1 but no overflow, so a long label is clipped rather
                    // than ellipsized.
                    Text(
                        text = metric.label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1
                    )
                    // Each metric value is colored by its own tone, independent of the other
                    // metrics.
                    Text(
                        text = metric.value,
                        color = metric.tone.toneColor(),
                        style = if (compact) {
                            MaterialTheme.typography.labelSmall
                        } else {
                            MaterialTheme.typography.titleSmall
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }
    }
}

/**
 * Draws the four actions as equal-width cells with the same heights and gaps as the status rail.
 */
@Composable
private fun ActionRail(actions: List<ProfessionalRadioActionUi>, compact: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 48.dp else 58.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 7.dp),
        verticalAlignment = Alignment.Top
    ) {
        actions.forEach { action ->
            val color = when {
                action.attention -> LinkdColors.warning
                action.selected -> LinkdColors.primaryBlueBright
                else -> MaterialTheme.colorScheme.onSurface
            }
            val modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .semantics(mergeDescendants = false) {
                    contentDescription = action.accessibilityLabel
                }
            // The label may wrap to two centered lines before it ellipsizes, unlike the one-line
            // labels elsewhere in the panel.
            val content: @Composable () -> Unit = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 3.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = action.label,
                        color = color,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // An action with a handler gets a fill in its computed color (0.14 alpha if selected,
            // 0.07 otherwise) and a border at 0.45 alpha. Without a handler the cell gets a
            // surfaceVariant fill and an outline border, but its label still uses the computed
            // color.
            if (action.onClick != null) {
                Surface(
                    onClick = action.onClick,
                    modifier = modifier,
                    shape = MaterialTheme.shapes.small,
                    color = color.copy(alpha = if (action.selected) 0.14f else 0.07f),
                    border = BorderStroke(1.dp, color.copy(alpha = 0.45f)),
                    content = content
                )
            } else {
                Surface(
                    modifier = modifier,
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    content = content
                )
            }
        }
    }
}

/**
 * Maps each tone to a color. It is composable because NEUTRAL reads the current theme, while every
 * other tone returns a LinkdColors value. The when expression is exhaustive, so adding a tone will
 * not compile until it gets a branch here.
 */
@Composable
private fun ProfessionalRadioTone.toneColor(): Color = when (this) {
    ProfessionalRadioTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
    ProfessionalRadioTone.PRIMARY -> LinkdColors.primaryBlueBright
    ProfessionalRadioTone.READY -> LinkdColors.success
    ProfessionalRadioTone.RECEIVE -> LinkdColors.receive
    ProfessionalRadioTone.TRANSMIT -> LinkdColors.transmit
    ProfessionalRadioTone.WARNING -> LinkdColors.warning
    ProfessionalRadioTone.FAULT -> LinkdColors.error
}
