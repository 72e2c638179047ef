/*
 * Supplies the fixed composable pieces of the privacy screen. LazyItemScope lambdas serve as whole
 * list items (section headers, cards and spacers). RowScope lambdas serve as button labels, and
 * receiver-less lambdas serve as card bodies or standalone text. Some pieces build on others: each
 * card wraps a content lambda in a full-width LinkdCard, and the privacy section header passes
 * lockedStatusPill as its trailing content.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.StatusPill

/**
 * The subtitle joins three fixed facts with bullet separators into one line of text rather than
 * separate fields.
 */
internal val boundSpareSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Bound-spare ARC4 owner test", subtitle = "CJ_1UV • DMR003N.UV4P.V012 • selector 1")
}

internal val enableArc4Label: @Composable RowScope.() -> Unit = { Text(text = "ENABLE ARC4 ON CURRENT DMR CHANNEL") }

internal val clearArc4Label: @Composable RowScope.() -> Unit = { Text(text = "CLEAR ARC4 FROM RADIO") }

internal val clearRadioAndDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CLEAR RADIO AND DELETE SAVED KEY")
}

internal val isolatedLabSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Isolated owner-test lab", subtitle = "Direct CJ-1 UART only")
}

internal val activeEvidenceSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Active evidence")
}

/**
 * Stacks the icon, title and explanation start-aligned, 8.dp apart. It has no receiver, so it can
 * be called from any composable content, such as the card below.
 */
internal val noPrivacyProfilesContent: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // A null content description marks the lock icon as decorative to accessibility services,
        // and the warning tint sets it apart from the primary-tinted lab icon.
        Icon(Icons.Rounded.Lock, null, tint = LinkdColors.warning)
        Text(text = "No privacy profiles")
        Text(text = "Key provisioning is intentionally unavailable until an authorized lab confirms the exact CJ-1 firmware fields and algorithm behavior.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Adds only the full-width card frame and delegates everything inside to noPrivacyProfilesContent,
 * so the wording can be changed in one place.
 */
internal val noPrivacyProfilesCard: @Composable LazyItemScope.() -> Unit = {
    LinkdCard(Modifier
        .fillMaxWidth(), ) { noPrivacyProfilesContent() }
}

internal val requiredLabMatrixHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Required authorized lab matrix")
}

internal val labMatrixContent: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Icon(Icons.Rounded.Science, null, tint = MaterialTheme.colorScheme.primary)
        // The bullet-separated list is a single Text, so it wraps as one paragraph instead of one
        // line per item.
        Text(text = "Direct and repeater • both directions • slots 1 and 2 • group and private calls • late entry • wrong-key and wrong-Key-ID negatives • restart persistence")
        Text(text = "Record exact CJ-1, Android, Motorola subscriber, repeater, firmware, and app versions. Use only owned or authorized systems, keys, and licensed frequencies.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Built the same way as noPrivacyProfilesCard: a full-width LinkdCard whose whole body is the
 * receiver-less content lambda.
 */
internal val labMatrixCard: @Composable LazyItemScope.() -> Unit = {
    LinkdCard(Modifier
        .fillMaxWidth(), ) { labMatrixContent() }
}

/**
 * Identical to spacerLarge2 and spacerLarge3, yet each is its own val, so changing the 24.dp here
 * leaves the other two gaps unchanged.
 */
internal val spacerLarge1: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier
        .height(24.dp))
}

internal val turnPrivacyOffLabel: @Composable RowScope.() -> Unit = { Text(text = "TURN PRIVACY OFF") }

internal val turnPrivacyOnLabel: @Composable RowScope.() -> Unit = { Text(text = "TURN PRIVACY ON") }

internal val chooseSavedKeyLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CHOOSE A SAVED KEY")
}

internal val addKeyLabel: @Composable RowScope.() -> Unit = { Text(text = "ADD KEY") }

internal val addEnhancedKeyLabel: @Composable RowScope.() -> Unit = {
    Text(text = "ADD ENHANCED PRIVACY KEY")
}

internal val replaceLabel: @Composable RowScope.() -> Unit = { Text(text = "REPLACE") }

internal val deleteLabel: @Composable RowScope.() -> Unit = { Text(text = "DELETE") }

internal val spacerLarge2: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier
        .height(24.dp))
}

internal val clearAndDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CLEAR AND DELETE")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "CANCEL") }

/**
 * Plain Text with no receiver, so it can fill a slot that expects unscoped content. It only shows
 * the wording and does no clearing itself.
 */
internal val radioClearedWarningText: @Composable () -> Unit = {
    Text(text = "The radio will be cleared first if this key is active. Channels using this profile will be changed to Privacy OFF.")
}

/**
 * Its RowScope receiver matches the type of the trailing slot that privacySectionHeader fills with
 * it.
 */
internal val lockedStatusPill: @Composable RowScope.() -> Unit = {
    StatusPill(text = "LOCKED", color = LinkdColors.warning)
}

/**
 * The pill is read only when this lambda runs during composition, after every top-level val in the
 * file has been set, so the two vals could be declared in either order.
 */
internal val privacySectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Privacy & interoperability", subtitle = "Device authentication required", trailing = lockedStatusPill)
}

internal val spacerLarge3: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier
        .height(24.dp))
}
