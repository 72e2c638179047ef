/*
 * Holds the fixed pieces of the RX group screen's UI as composable lambdas. Each one is built once
 * when the object initializes and then reused on every recomposition. Each field wraps its body
 * with composableLambdaInstance under its own integer key. Every body runs the same steps: record
 * source information, ask the composer through shouldExecute whether to run, start a trace event
 * if tracing is on, emit fixed Icon, Text, Spacer, SectionHeader or LinkdCard content, end the
 * trace, or else skip to the group end. Fields with a LazyItemScope or RowScope receiver fill
 * lazy-list items or row slots. Only the card item uses another field: it passes the empty-state
 * message lambda as its content.
 */
package com.selsatia.dmr.feature.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.ui.ComponentsKt

/**
 * Shared composable lambdas of the RX group screen that capture no state.
 */
internal object `ComposableSingletons$RxGroupScreenKt` {
    /**
     * Add icon with no receiver, suited to a slot such as a floating action button's content. The
     * key identifies this lambda's group to the composer. The false argument turns off tracking,
     * which fits a body that captures nothing that could change.
     */
    internal val `lambda$-865706306`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -865706306,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C59@2389L60:RxGroupScreen.kt#87fhgf")
            // Bit 0 of changed is the force flag; the remaining low bits describe how the caller's
            // inputs changed.
            val dirty = changed
            // shouldExecute returns false only when the composer may skip this call. With mask 3,
            // the value 2 means "nothing changed" with the force bit clear. Any other pattern, for
            // example 1 (forced) or 0 (unknown), makes the body run.
            if (composer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
                // Trace start and end calls are paired and happen only while a trace is recording.
                // The label only identifies this lambda in that trace.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -865706306,
                        dirty,
                        -1,
                        "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$-865706306.<anonymous> (RxGroupScreen.kt:59)"
                    )
                }
                // Changed value 48 is 0b110000, so bits 4 to 6 hold 3: the content description
                // literal is marked static and Icon need not compare it. Default mask 12 sets bits
                // 2 and 3, so modifier and tint take Icon's own defaults instead of the null and
                // 0L passed here.
                IconKt.Icon_ww6aTOc(
                    Icons.Rounded.Add,
                    "Add RX group",
                    null,
                    0L,
                    composer,
                    48,
                    12
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                // When skipping, the composer keeps the Icon emitted earlier for this group
                // instead of rebuilding it.
                composer.skipToGroupEnd()
            }
        } as Function2<Composer?, Int?, Unit?>
    ) as Function2<Composer, Int, Unit>
    /**
     * Section header shown as a lazy-list item; the LazyItemScope receiver is accepted but not
     * used.
     */
    internal val `lambda$-938650483`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -938650483,
            false,
            { itemScope: LazyItemScope, composer: Composer, changed: Int ->
                val dirty = changed
                ComposerKt.sourceInformation(composer, "C70@2736L151:RxGroupScreen.kt#87fhgf")
                // With a receiver, mask 17 checks bit 4 together with force bit 0. The value 16 is
                // the skippable pattern, playing the role that 2 plays in the receiver-less
                // lambdas.
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -938650483,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$-938650483.<anonymous> (RxGroupScreen.kt:70)"
                        )
                    }
                    // Changed value 54 is 0b110110, marking both string literals (parameters 0 and
                    // 1) static. Default mask 12 leaves the last two parameters to SectionHeader's
                    // own defaults.
                    ComponentsKt.SectionHeader(
                        "RX Groups",
                        "DMR group contacts accepted by each channel",
                        null,
                        null,
                        composer,
                        54,
                        12
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<LazyItemScope?, Composer?, Int?, Unit?>
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Label for a row slot, such as a button's content, offering to create an RX group.
     */
    internal val `lambda$182584943`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            182584943,
            false,
            { rowScope: RowScope, composer: Composer, changed: Int ->
                val dirty = changed
                ComposerKt.sourceInformation(composer, "C89@3705L23:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            182584943,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$182584943.<anonymous> (RxGroupScreen.kt:89)"
                        )
                    }
                    // Changed value 6 sets bits 1 and 2, marking the text literal static. Default
                    // mask 262142 is 2^18 − 2, which sets bits 1 through 17. That covers all
                    // seventeen arguments after the text, so each one uses Text's own default.
                    TextKt.Text_Nvy7gAk(
                        "CREATE RX GROUP",
                        null,
                        0L,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<RowScope?, Composer?, Int?, Unit?>
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Edit icon for a receiver-less slot; it follows the same pattern and flag values as the Add
     * icon lambda above.
     */
    internal val `lambda$1296791721`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1296791721,
        false,
        { composer: Composer, changed: Int ->
            ComposerKt.sourceInformation(composer, "C112@4847L62:RxGroupScreen.kt#87fhgf")
            val dirty = changed
            if (composer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        1296791721,
                        dirty,
                        -1,
                        "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$1296791721.<anonymous> (RxGroupScreen.kt:112)"
                    )
                }
                // Same 48/12 encoding as the Add icon: the description is static, and modifier and
                // tint are defaulted.
                IconKt.Icon_ww6aTOc(
                    Icons.Rounded.Edit,
                    "Edit RX group",
                    null,
                    0L,
                    composer,
                    48,
                    12
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer?, Int?, Unit?>
    ) as Function2<Composer, Int, Unit>
    /**
     * Blank trailing item 76 dp tall, emitted at the end of a lazy list.
     */
    internal val `lambda$-1165458236`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1165458236,
            false,
            { itemScope: LazyItemScope, composer: Composer, changed: Int ->
                val dirty = changed
                ComposerKt.sourceInformation(composer, "C117@5009L30:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1165458236,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$-1165458236.<anonymous> (RxGroupScreen.kt:117)"
                        )
                    }
                    // Changed value 6 tells Spacer the height modifier is static. The modifier is
                    // built inside this body, so it is created on each run that is not skipped.
                    SpacerKt.Spacer(
                        Modifier.height(76.dp),
                        composer,
                        6
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<LazyItemScope?, Composer?, Int?, Unit?>
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * CANCEL label for a row slot. Its key and instance are separate from the other CANCEL lambda
     * further down, so each appears in the composition under its own group.
     */
    internal val `lambda$-2017078483`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -2017078483,
            false,
            { rowScope: RowScope, composer: Composer, changed: Int ->
                val dirty = changed
                // The 17/16 mask test works here as in the other RowScope and LazyItemScope
                // lambdas; the RowScope receiver is not used.
                ComposerKt.sourceInformation(composer, "C154@6296L14:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -2017078483,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$-2017078483.<anonymous> (RxGroupScreen.kt:154)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "CANCEL",
                        null,
                        0L,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<RowScope?, Composer?, Int?, Unit?>
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * "Group name" label with no receiver, suited to a label slot such as a text field's label.
     */
    internal val `lambda$301491807`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        301491807,
        false,
        { composer: Composer, changed: Int ->
            val dirty = changed
            // In this lambda, sourceInformation is recorded after dirty is copied, while the Add
            // and Edit icon lambdas record it first. Both orders come before the shouldExecute
            // decision, so the result is the same.
            ComposerKt.sourceInformation(composer, "C199@8081L18:RxGroupScreen.kt#87fhgf")
            if (composer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        301491807,
                        dirty,
                        -1,
                        "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$301491807.<anonymous> (RxGroupScreen.kt:199)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "Group name",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer?, Int?, Unit?>
    ) as Function2<Composer, Int, Unit>

    /**
     * Empty-state message, composed as the content of the card item below rather than as a list
     * item of its own.
     */
    internal val `lambda$1543529686`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1543529686,
        false,
        { composer: Composer, changed: Int ->
            val dirty = changed
            // This record is made each time the lambda is invoked, before the skip decision, so
            // tooling sees the group even when the body is skipped.
            ComposerKt.sourceInformation(composer, "C207@8377L63:RxGroupScreen.kt#87fhgf")
            if (composer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        1543529686,
                        dirty,
                        -1,
                        "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$1543529686.<anonymous> (RxGroupScreen.kt:207)"
                    )
                }
                TextKt.Text_Nvy7gAk(
                    "Create a DMR group contact before creating an RX group.",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    6,
                    0,
                    262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer?, Int?, Unit?>
    ) as Function2<Composer, Int, Unit>

    /**
     * Lazy-list item that wraps the empty-state message in a full-width card.
     */
    internal val `lambda$-1365630487`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1365630487,
            false,
            { itemScope: LazyItemScope, composer: Composer, changed: Int ->
                val dirty = changed
                ComposerKt.sourceInformation(composer, "C206@8316L146:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1365630487,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$-1365630487.<anonymous> (RxGroupScreen.kt:206)"
                        )
                    }
                    // Changed value 390 is 0b110000110: bits 1–3 and bits 7–9 hold 3, so the
                    // modifier and the content lambda are static, and bits 4–6 hold 0, so the
                    // second argument is left to be compared. Default mask 2 sets bit 1, so
                    // LinkdCard applies its own default for that second parameter. The referenced
                    // field is read when the card is composed, not during object initialization.
                    ComponentsKt.LinkdCard_uFdPcIQ(
                        Modifier.fillMaxWidth(),
                        0.0f,
                        `ComposableSingletons$RxGroupScreenKt`.`lambda$1543529686`,
                        composer,
                        390,
                        2
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<LazyItemScope?, Composer?, Int?, Unit?>
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Row content for the delete action, pairing a Delete icon with its label. The source
     * information holds two comma-separated entries, one for each call it emits.
     */
    internal val `lambda$1747812754`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1747812754,
            false,
            { rowScope: RowScope, composer: Composer, changed: Int ->
                val dirty = changed
                // This single record covers both the Icon and the Text emitted below.
                ComposerKt.sourceInformation(composer, "C254@10407L53,255@10485L23:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1747812754,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$1747812754.<anonymous> (RxGroupScreen.kt:254)"
                        )
                    }
                    // The content description is null because the DELETE RX GROUP text beside the
                    // icon labels the row, so the icon adds no separate announcement. Flags 48 and
                    // 12 match the other icon calls.
                    IconKt.Icon_ww6aTOc(
                        Icons.Rounded.Delete,
                        null,
                        null,
                        0L,
                        composer,
                        48,
                        12
                    )
                    // Emitted after the icon in the same row scope, so the icon comes first in the
                    // row's layout order.
                    TextKt.Text_Nvy7gAk(
                        "DELETE RX GROUP",
                        null,
                        0L,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<RowScope?, Composer?, Int?, Unit?>
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Blank trailing item 88 dp tall: the same pattern as the 76 dp spacer item, but with a larger
     * height for a different list.
     */
    internal val `lambda$867220998`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            867220998,
            false,
            { itemScope: LazyItemScope, composer: Composer, changed: Int ->
                val dirty = changed
                ComposerKt.sourceInformation(composer, "C259@10582L30:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            867220998,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$867220998.<anonymous> (RxGroupScreen.kt:259)"
                        )
                    }
                    // Same changed value 6 as the other Spacer: the freshly built height modifier
                    // is marked static.
                    SpacerKt.Spacer(
                        Modifier.height(88.dp),
                        composer,
                        6
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<LazyItemScope?, Composer?, Int?, Unit?>
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * DELETE label for a row slot, such as a confirm button of a delete dialog.
     */
    internal val `lambda$-760047835`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -760047835,
            false,
            { rowScope: RowScope, composer: Composer, changed: Int ->
                val dirty = changed
                ComposerKt.sourceInformation(composer, "C274@11159L14:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -760047835,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$-760047835.<anonymous> (RxGroupScreen.kt:274)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "DELETE",
                        null,
                        0L,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<RowScope?, Composer?, Int?, Unit?>
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Second CANCEL label with its own key, so it is a distinct instance from the CANCEL lambda
     * above even though the two bodies match.
     */
    internal val `lambda$665388585`: Function3<RowScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            665388585,
            false,
            { rowScope: RowScope, composer: Composer, changed: Int ->
                val dirty = changed
                // Each lambda records its own source information string, and that string is
                // distinct for every field, so tooling can tell the two CANCEL lambdas apart.
                ComposerKt.sourceInformation(composer, "C277@11291L14:RxGroupScreen.kt#87fhgf")
                if (composer.shouldExecute((dirty and 17) != 16, dirty and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            665388585,
                            dirty,
                            -1,
                            "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$665388585.<anonymous> (RxGroupScreen.kt:277)"
                        )
                    }
                    TextKt.Text_Nvy7gAk(
                        "CANCEL",
                        null,
                        0L,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        6,
                        0,
                        262142
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            } as Function3<RowScope?, Composer?, Int?, Unit?>
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Explanatory body text with no receiver, suited to a dialog's text slot. It states what
     * deleting an RX group does.
     */
    internal val `lambda$-487842502`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -487842502,
        false,
        { composer: Composer, changed: Int ->
            val dirty = changed
            ComposerKt.sourceInformation(composer, "C268@10849L206:RxGroupScreen.kt#87fhgf")
            if (composer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -487842502,
                        dirty,
                        -1,
                        "com.selsatia.dmr.feature.contacts.ComposableSingletons\$RxGroupScreenKt.lambda\$-487842502.<anonymous> (RxGroupScreen.kt:268)"
                    )
                }
                // Unlike the other Text calls, this one passes changed 0, which leaves Text to
                // compare the string itself instead of being told it is static. Default mask
                // 262142 again leaves all seventeen arguments after the text to Text's defaults.
                TextKt.Text_Nvy7gAk(
                    "The group is removed locally and its channel assignments are cleared. Deletion is blocked if the connected active channel uses it.",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    262142
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            } else {
                // When skipped, the paragraph emitted earlier stays in place unchanged.
                composer.skipToGroupEnd()
            }
        } as Function2<Composer?, Int?, Unit?>
    ) as Function2<Composer, Int, Unit>
}
