/*
 * Groups text, style, overflow, wrapping, line limit and constraints; data-class equality and
 * hashing cover all six fields, so it can serve as a map key.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

internal data class CompactCj1TextLayoutCacheKey(
    val text: String,
    val style: TextStyle,
    val overflow: TextOverflow,
    val softWrap: Boolean,
    val maxLines: Int,
    val constraints: Constraints,
)
