/*
 * Measures the text for the incoming constraints with TextMeasurer and reuses layouts from a
 * shared cache keyed by text, style, overflow, soft wrap, max lines and constraints. The chosen
 * layout is stored in drawnLayout for drawing code to read, and its size becomes the node's size.
 * Child measurables are ignored.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

private class CompactCachedTextMeasurePolicy(
    private val text: String,
    private val resolvedStyle: TextStyle,
    private val overflow: TextOverflow,
    private val softWrap: Boolean,
    private val maxLines: Int,
    private val layouts: CompactCj1TextLayoutCache<CompactCj1TextLayoutCacheKey, TextLayoutResult>,
    private val drawnLayout: MutableState<TextLayoutResult?>,
    private val textMeasurer: TextMeasurer,
    private val annotatedText: AnnotatedString,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Text is only measured again when text, style or constraints change.
        val layout =
            layouts.getOrPut(
                CompactCj1TextLayoutCacheKey(
                    text = text,
                    style = resolvedStyle,
                    overflow = overflow,
                    softWrap = softWrap,
                    maxLines = maxLines,
                    constraints = constraints,
                ),
            ) {
                // Measurement gets the same style, overflow, wrap, line limit and constraints that
                // make up the key.
                textMeasurer.measure(
                    text = annotatedText,
                    style = resolvedStyle,
                    overflow = overflow,
                    softWrap = softWrap,
                    maxLines = maxLines,
                    constraints = constraints,
                )
            }
        // This is written on every pass, cache hit or not, so drawnLayout holds the layout for the
        // latest constraints.
        drawnLayout.value = layout
        // The empty placement block places nothing, and the node takes the layout's exact size: a
        // 120×40 layout gives a 120×40 node.
        return layout(
            width = layout.size.width,
            height = layout.size.height,
        ) {}
    }
}
