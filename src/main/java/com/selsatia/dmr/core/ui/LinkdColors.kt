package com.selsatia.dmr.core.ui

import androidx.compose.ui.graphics.Color

/**
 * LINKD colour palette.
 *
 * Colour values:
 *   Background          – #090B0F
 *   Surface             – #11151B
 *   SurfaceElevated     – #171C24
 *   Border              – #2A313C
 *   PrimaryBlue         – #1687FF
 *   PrimaryBlueBright   – #39A0FF
 *   TextPrimary         – #F5F7FA
 *   TextSecondary       – #AAB2BE
 *   Success             – #33C66D
 *   Warning             – #FFB547
 *   Error               – #FF4D5E
 *   Disabled            – #58616E
 *   Transmit            – #FF3347
 *   Receive             – #32D17B
 */
object LinkdColors {
    /**
     * Values are ARGB. The leading 0xFF makes each colour fully opaque; 0xFF1687FF is alpha 255,
     * red 0x16, green 0x87, blue 0xFF.
     */
    val background: Color         = Color(0xFF090B0F)
    val surface: Color            = Color(0xFF11151B)
    val surfaceElevated: Color    = Color(0xFF171C24)
    val border: Color             = Color(0xFF2A313C)
    val primaryBlue: Color        = Color(0xFF1687FF)
    val primaryBlueBright: Color  = Color(0xFF39A0FF)
    val textPrimary: Color        = Color(0xFFF5F7FA)
    val textSecondary: Color      = Color(0xFFAAB2BE)
    val success: Color            = Color(0xFF33C66D)
    val warning: Color            = Color(0xFFFFB547)
    val error: Color              = Color(0xFFFF4D5E)
    val disabled: Color           = Color(0xFF58616E)
    /**
     * Transmit and Error are separate reds, so either can change alone.
     */
    val transmit: Color           = Color(0xFFFF3347)
    val receive: Color            = Color(0xFF32D17B)
    /** Selected-zone outline; the zone row tints its fill with it at alpha 0x14. */
    val navy: Color               = Color(0xFF0B2A66)
    /** Idle scan list pill. */
    val carrier: Color            = primaryBlueBright
}
