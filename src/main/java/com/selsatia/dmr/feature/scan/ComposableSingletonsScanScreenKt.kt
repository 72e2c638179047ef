/*
 * Holds the fixed pieces of the scan screen's UI (icons, labels, section headers, an empty-state
 * card and spacers) as composable lambdas. Each is built once, kept in a field of a singleton
 * object, and returned as the same instance on every read. Each private field wraps its body with
 * composableLambdaInstance under its own integer key, and each public property returns one field
 * through a getter with a pinned JVM name. Every body takes the same path: it records source
 * information, asks the Composer whether it must run, then either draws its content between
 * optional trace markers or skips to the end of its group. No lambda captures local state, and the
 * only link between them is one card body that reads another field of this object when it runs.
 */
package com.selsatia.dmr.feature.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.ComponentsKt

/**
 * As a Kotlin object, all fields are initialized together on first access and then keep their
 * single lambda instance for the life of the process. The backtick-quoted name allows the dollar
 * sign to be part of the identifier.
 */
object `ComposableSingletons$ScanScreenKt` {
    /**
     * This (Composer, Int) shape is a plain content slot with no receiver. The key passed first
     * equals the number in the field's name (here -1748644808), and every field in this object
     * uses a different key. The false argument creates the instance untracked.
     */
    private val _lambda_neg1748644808: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-1748644808, false) { it: Composer, it_changed: Int ->
        ComposerKt.sourceInformation(it, "C127@5085L61:ScanScreen.kt#utdudn")
        // The first argument to shouldExecute is false only when the two low bits of it_changed
        // equal 0b0010, and the lowest bit is passed as the second argument. For example,
        // it_changed = 2 gives 2 and 3 = 2, so the composer may skip, while it_changed = 3 gives
        // 3, which is not 2, so the body must run.
        if (it.shouldExecute((it_changed and 0b0011) != 0b0010, it_changed and 1)) {
            // The trace calls only run while a trace is being recorded. The start made here is
            // paired with the traceEventEnd after the icon, and removing either one would leave
            // trace sections unbalanced.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1748644808, it_changed, -1, "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-1748644808.<anonymous> (ScanScreen.kt:127)"
                )
            }

            // This slot draws the icon alone with no text beside it, so "Add scan list" is the
            // only label that screen readers receive for it.
            IconKt.Icon_ww6aTOc(Icons.Rounded.Add, "Add scan list", null, 0L, it, 0b110000, 0b1100)

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // When shouldExecute says no, skipToGroupEnd keeps this group's earlier output and
            // moves the composer past it. Without this call the composer's position would no
            // longer line up with the group this lambda opened.
            it.skipToGroupEnd()
        }

        // The trailing Unit is the lambda's result, matching the Unit return of the function type
        // it is cast to on the next line.
        Unit
    } as (Composer, Int) -> Unit

    /**
     * The LazyItemScope first parameter makes this the content of one item in a lazy list. The
     * body never reads the scope; it only emits a section header.
     */
    private val _lambda_neg1278622201: (LazyItemScope, Composer, Int) -> Unit =
        ComposableLambdaKt.composableLambdaInstance(
            -1278622201,
            false,
            { it: LazyItemScope, composer: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(composer, "C138@5433L140:ScanScreen.kt#utdudn")
                // For lambdas with a scope parameter the mask is 0b010001 and the target is
                // 0b010000. For example, it_changed = 16 gives 16 and 17 = 16, so skipping is
                // allowed, while 0 gives 0 and 17 gives 17, and both force the body to run.
                if (composer.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1278622201,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-1278622201.<anonymous> (ScanScreen.kt:138)",
                        )
                    }

                    // Both strings are literals, so the lambda captures nothing and one instance
                    // can serve every composition. The first string, "Scan", comes before the
                    // sentence about local priority monitoring.
                    ComponentsKt.SectionHeader(
                        "Scan",
                        "Local priority monitoring on the CJ-1",
                        null,
                        null,
                        composer,
                        0b0110110,
                        0b1100,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    // Skipping keeps the header that was already composed, which is correct
                    // because nothing the header shows can change between compositions.
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as (LazyItemScope, Composer, Int) -> Unit

    private val _lambda_neg401707031: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            -401707031,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C160@6488L24:ScanScreen.kt#utdudn")
                // With it_changed = 1 the masked value is 1, which is not 16, so the set low bit
                // alone forces this label to be drawn even if the composer could otherwise skip.
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -401707031,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-401707031.<anonymous> (ScanScreen.kt:160)",
                        )
                    }

                    // The label is uppercase exactly as written, and this body applies no case
                    // transformation, so changing the displayed case means editing the literal.
                    TextKt.Text_Nvy7gAk(
                        "CREATE SCAN LIST",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a second icon-only content slot, keyed 742525759, with the same shape and skip logic
     * as the add-icon slot above.
     */
    private val _lambda_742525759: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(742525759, false) { it: Composer, it_changed: Int ->
        ComposerKt.sourceInformation(it, "C182@7661L63:ScanScreen.kt#utdudn")
        if (it.shouldExecute((it_changed and 0b0011) != 0b0010, it_changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    742525759, it_changed, -1, "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$742525759.<anonymous> (ScanScreen.kt:182)"
                )
            }

            // As with the add icon, "Edit scan list" is the only accessible label because the slot
            // contains nothing but the icon.
            IconKt.Icon_ww6aTOc(Icons.Rounded.Edit, "Edit scan list", null, 0L, it, 0b110000, 0b1100)

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            it.skipToGroupEnd()
        }

        Unit
    } as (Composer, Int) -> Unit

    /**
     * The row content emits two children in order, icon then text, so in a left-to-right layout
     * the icon sits before the words.
     */
    private val _lambda_792671562: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            792671562,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C250@11503L66,251@11602L27:ScanScreen.kt#utdudn")
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            792671562,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$792671562.<anonymous> (ScanScreen.kt:250)",
                        )
                    }

                    // Passing null as the content description marks the icon as decorative. The
                    // "SKIP ACTIVE CHANNEL" text emitted next supplies the accessible label for
                    // the whole row.
                    IconKt.Icon_ww6aTOc(
                        Icons.Rounded.RemoveCircleOutline,
                        null,
                        null,
                        0L,
                        it,
                        0b110000,
                        0b1100,
                    )

                    // This text is the second child of the row, so it is placed after the icon.
                    // Reordering these two calls swaps their positions on screen.
                    TextKt.Text_Nvy7gAk(
                        "SKIP ACTIVE CHANNEL",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This lazy item draws the header that introduces the activity timeline. It has the same
     * structure as the "Scan" header item, under its own key 111675865.
     */
    private val _lambda_111675865: (LazyItemScope, Composer, Int) -> Unit =
        ComposableLambdaKt.composableLambdaInstance(
            111675865,
            false,
            { it: LazyItemScope, composer: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(composer, "C271@12538L164:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            111675865,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$111675865.<anonymous> (ScanScreen.kt:271)",
                        )
                    }

                    // The two strings name the section and say that it lists recent local scan and
                    // receive events.
                    ComponentsKt.SectionHeader(
                        "Activity timeline",
                        "Recent local scan and receive events",
                        null,
                        null,
                        composer,
                        0b0110110,
                        0b1100,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This lazy item contains only empty space, so it contributes no visible content, only height.
     */
    private val _lambda_130066751: (LazyItemScope, Composer, Int) -> Unit =
        ComposableLambdaKt.composableLambdaInstance(
            130066751,
            false,
            { it: LazyItemScope, composer: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(composer, "C316@14995L30:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            130066751,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$130066751.<anonymous> (ScanScreen.kt:316)",
                        )
                    }

                    // A Spacer 76 dp tall, placed as its own lazy item, adds fixed blank space at
                    // that position in the list. The size is density independent: on a screen with
                    // density 2.0 it occupies 152 physical pixels.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, 76.dp), composer, 0b0110)

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This row content, keyed -475300100, pairs the same outline icon used by the
     * skip-active-channel row with the shorter label "SKIP".
     */
    private val _lambda_neg475300100: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            -475300100,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C371@17157L66,372@17248L12:ScanScreen.kt#utdudn")
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -475300100,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-475300100.<anonymous> (ScanScreen.kt:371)",
                        )
                    }

                    // The icon again has a null description, so accessibility services read only
                    // the "SKIP" text that follows it.
                    IconKt.Icon_ww6aTOc(
                        Icons.Rounded.RemoveCircleOutline,
                        null,
                        null,
                        0L,
                        it,
                        0b110000,
                        0b1100,
                    )

                    TextKt.Text_Nvy7gAk(
                        "SKIP",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This row content pairs a pause icon with a stop label. The icon comes first, so it leads the
     * row in a left-to-right layout.
     */
    private val _lambda_neg1232248070: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            -1232248070,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C375@17390L52,376@17467L17:ScanScreen.kt#utdudn")
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1232248070,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-1232248070.<anonymous> (ScanScreen.kt:375)",
                        )
                    }

                    // The Pause icon carries no description, so "STOP SCAN" is the only wording
                    // that reaches accessibility services for this row.
                    IconKt.Icon_ww6aTOc(
                        Icons.Rounded.Pause, null, null, 0L, it, 0b110000, 0b1100
                    )

                    TextKt.Text_Nvy7gAk(
                        "STOP SCAN",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This row content is text only. With no icon, the "CANCEL" text is the row's single child.
     */
    private val _lambda_neg543749641: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            -543749641,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C439@19623L14:ScanScreen.kt#utdudn")
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -543749641,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-543749641.<anonymous> (ScanScreen.kt:439)",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a plain content slot holding just the text "List name". Because it has no receiver,
     * it can be passed to any parameter typed (Composer, Int) -> Unit.
     */
    private val _lambda_neg964512123: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-964512123, false) { it: Composer, it_changed: Int ->
        ComposerKt.sourceInformation(it, "C480@21225L17:ScanScreen.kt#utdudn")
        if (it.shouldExecute((it_changed and 0b0011) != 0b0010, it_changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -964512123, it_changed, -1, "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-964512123.<anonymous> (ScanScreen.kt:480)"
                )
            }

            TextKt.Text_Nvy7gAk(
                "List name",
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
                it,
                0b0110,
                0,
                262142,
            )

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            it.skipToGroupEnd()
        }

        Unit
    } as (Composer, Int) -> Unit

    /**
     * This slot holds the empty-state sentence. The card item below draws it by reading this
     * field, not by declaring its own text.
     */
    private val _lambda_neg811121106: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-811121106, false) { it: Composer, it_changed: Int ->
        ComposerKt.sourceInformation(it, "C489@21593L64:ScanScreen.kt#utdudn")
        if (it.shouldExecute((it_changed and 0b0011) != 0b0010, it_changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -811121106, it_changed, -1, "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-811121106.<anonymous> (ScanScreen.kt:489)"
                )
            }

            // The message tells the user that at least one channel has to exist before a scan list
            // can be built. This body only displays that condition and does not check it.
            TextKt.Text_Nvy7gAk(
                "Create at least one channel before building a scan list.",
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
                it,
                0b0110,
                0,
                262142,
            )

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            it.skipToGroupEnd()
        }

        Unit
    } as (Composer, Int) -> Unit

    /**
     * This lazy item wraps the empty-state sentence in a card. Because it reads
     * _lambda_neg811121106 when it runs, both instances are reused together and the sentence is
     * defined in only one place.
     */
    private val _lambda_1119352763: (LazyItemScope, Composer, Int) -> Unit =
        ComposableLambdaKt.composableLambdaInstance(
            1119352763,
            false,
            { it: LazyItemScope, composer: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(composer, "C488@21532L147:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1119352763,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$1119352763.<anonymous> (ScanScreen.kt:488)",
                        )
                    }

                    // fillMaxWidth(1.0f) makes the card span the full width its parent offers,
                    // where a fraction of 0.5f would take half. The third argument is the field
                    // declared above, passed as the card's content.
                    ComponentsKt.LinkdCard_uFdPcIQ(
                        SizeKt.fillMaxWidth(Modifier.Companion, 1.0f),
                        0.0f,
                        _lambda_neg811121106,
                        composer,
                        0b0110000110,
                        0b0010,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This lazy item draws the header for the scan order section. Its subtitle tells users that
     * channels are checked from top to bottom, so the order of the items shown under it carries
     * meaning.
     */
    private val _lambda_177459876: (LazyItemScope, Composer, Int) -> Unit =
        ComposableLambdaKt.composableLambdaInstance(
            177459876,
            false,
            { it: LazyItemScope, composer: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(composer, "C525@23320L165:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            177459876,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$177459876.<anonymous> (ScanScreen.kt:525)",
                        )
                    }

                    ComponentsKt.SectionHeader(
                        "Scan order",
                        "The CJ-1 checks channels from top to bottom.",
                        null,
                        null,
                        composer,
                        0b0110110,
                        0b1100,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This Function2 slot holds only the text "Hold time (milliseconds)". Its skip test uses the
     * same 0b0011 mask as the other receiver-less slots.
     */
    private val _lambda_neg415971901: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -415971901,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C618@27803L32:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -415971901,
                            changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-415971901.<anonymous> (ScanScreen.kt:618)",
                        )
                    }

                    // The unit in the text is milliseconds, which matches the range shown by the
                    // next slot.
                    TextKt.Text_Nvy7gAk(
                        "Hold time (milliseconds)",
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
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * This slot shows the allowed range for the hold time as plain text.
     */
    private val _lambda_677200470: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            677200470,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C619@27878L23:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            677200470,
                            changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$677200470.<anonymous> (ScanScreen.kt:619)",
                        )
                    }

                    // Nothing in this body checks a value against 100 or 60000; the numbers are
                    // only displayed. If the accepted range changes, this literal has to be edited
                    // to match.
                    TextKt.Text_Nvy7gAk(
                        "100 to 60000 ms",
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
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * This row content pairs a Delete icon with "DELETE SCAN LIST", icon first, with the same skip
     * test as the other RowScope lambdas.
     */
    private val _lambda_1986114864: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            1986114864,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C671@30118L53,672@30196L24:ScanScreen.kt#utdudn")
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1986114864,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$1986114864.<anonymous> (ScanScreen.kt:671)",
                        )
                    }

                    // The Delete icon is decorative here because of the null description, and the
                    // text after it names the action for accessibility.
                    IconKt.Icon_ww6aTOc(
                        Icons.Rounded.Delete, null, null, 0L, it, 0b110000, 0b1100
                    )

                    TextKt.Text_Nvy7gAk(
                        "DELETE SCAN LIST",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This lazy item is a second spacer, keyed -112659078, which is taller than the 76 dp one
     * above.
     */
    private val _lambda_neg112659078: (LazyItemScope, Composer, Int) -> Unit =
        ComposableLambdaKt.composableLambdaInstance(
            -112659078,
            false,
            { it: LazyItemScope, composer: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(composer, "C676@30294L30:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -112659078,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-112659078.<anonymous> (ScanScreen.kt:676)",
                        )
                    }

                    // At 88 dp, this gap takes 264 physical pixels on a screen with density 3.0,
                    // 36 pixels more than the 76 dp spacer at that density.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, 88.dp), composer, 0b0110)

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This row content holds only the short confirmation label "DELETE", with no icon.
     */
    private val _lambda_1352101631: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            1352101631,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C691@30857L14:ScanScreen.kt#utdudn")
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1352101631,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$1352101631.<anonymous> (ScanScreen.kt:691)",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a second "CANCEL" row, separate from the earlier one. It has identical content but
     * its own key, -1781838981, so the two instances are never shared and each can be changed
     * independently.
     */
    private val _lambda_neg1781838981: (@[ExtensionFunctionType] Function3<RowScope, Composer, Int, Unit>) =
        ComposableLambdaKt.composableLambdaInstance(
            -1781838981,
            false,
            { rowScope: RowScope, it: Composer, it_changed: Int ->
                ComposerKt.sourceInformation(it, "C694@30989L14:ScanScreen.kt#utdudn")
                if (it.shouldExecute((it_changed and 0b010001) != 0b010000, it_changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1781838981,
                            it_changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-1781838981.<anonymous> (ScanScreen.kt:694)",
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
                        it,
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    it.skipToGroupEnd()
                }

                Unit
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This slot holds the explanation of what deleting a scan list does. The body only shows the
     * text and performs no deletion itself.
     */
    private val _lambda_neg940847798: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -940847798,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C685@30561L192:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -940847798,
                            changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$-940847798.<anonymous> (ScanScreen.kt:685)",
                        )
                    }

                    // The message says deletion affects local data only: it removes the list and
                    // clears its assignment from channels, without sending anything to the device.
                    // If that behavior changes, this wording no longer matches it unless it is
                    // updated too.
                    TextKt.Text_Nvy7gAk(
                        "This removes the local scan list and clears its assignment from channels. It does not transmit or write to the CJ-1.",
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
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * This slot shows the literal "NONE". Like every other body here it has no inputs, so it
     * always draws the same word.
     */
    private val _lambda_1517854505: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1517854505,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C723@31886L12:ScanScreen.kt#utdudn")
                if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1517854505,
                            changed,
                            -1,
                            "com.selsatia.dmr.feature.scan.ComposableSingletons\$ScanScreenKt.lambda\$1517854505.<anonymous> (ScanScreen.kt:723)",
                        )
                    }

                    TextKt.Text_Nvy7gAk(
                        "NONE",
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
                        0b0110,
                        0,
                        262142,
                    )

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            },
        ) as Function2<Composer, Int, Unit>

    public val lambda_neg1748644808: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$_1748644808\$feature_scan_release")
        get() = _lambda_neg1748644808

    /**
     * Returns the lazy item that draws the "Scan" section header.
     */
    public val lambda_neg1278622201: Function3<LazyItemScope, Composer, Int, Unit>
        @JvmName("getLambda\$_1278622201\$feature_scan_release")
        get() = _lambda_neg1278622201

    /**
     * Returns the row content with the single "CREATE SCAN LIST" label.
     */
    public val lambda_neg401707031: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$_401707031\$feature_scan_release")
        get() = _lambda_neg401707031

    /**
     * Returns the icon-only slot with the Edit icon. Its key is positive, so the JVM name has no
     * underscore before the digits.
     */
    public val lambda_742525759: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$742525759\$feature_scan_release")
        get() = _lambda_742525759

    /**
     * Returns the row content with the outline icon and the "SKIP ACTIVE CHANNEL" label.
     */
    public val lambda_792671562: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$792671562\$feature_scan_release")
        get() = _lambda_792671562

    /**
     * Returns the lazy item that draws the "Activity timeline" section header.
     */
    public val lambda_111675865: Function3<LazyItemScope, Composer, Int, Unit>
        @JvmName("getLambda\$111675865\$feature_scan_release")
        get() = _lambda_111675865

    /**
     * Returns the lazy item holding the 76 dp spacer.
     */
    public val lambda_130066751: Function3<LazyItemScope, Composer, Int, Unit>
        @JvmName("getLambda\$130066751\$feature_scan_release")
        get() = _lambda_130066751

    /**
     * Returns the row content with the outline icon and the short "SKIP" label.
     */
    public val lambda_neg475300100: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$_475300100\$feature_scan_release")
        get() = _lambda_neg475300100

    /**
     * Returns the row content with the Pause icon and the "STOP SCAN" label.
     */
    public val lambda_neg1232248070: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$_1232248070\$feature_scan_release")
        get() = _lambda_neg1232248070

    /**
     * Returns the first of the two text-only "CANCEL" rows, keyed -543749641.
     */
    public val lambda_neg543749641: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$_543749641\$feature_scan_release")
        get() = _lambda_neg543749641

    /**
     * Returns the plain slot holding the "List name" text.
     */
    public val lambda_neg964512123: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$_964512123\$feature_scan_release")
        get() = _lambda_neg964512123

    /**
     * Returns the empty-state sentence slot. The card item returned by the next getter uses the
     * same instance internally.
     */
    public val lambda_neg811121106: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$_811121106\$feature_scan_release")
        get() = _lambda_neg811121106

    /**
     * Returns the lazy item that wraps the empty-state sentence in a full-width card.
     */
    public val lambda_1119352763: Function3<LazyItemScope, Composer, Int, Unit>
        @JvmName("getLambda\$1119352763\$feature_scan_release")
        get() = _lambda_1119352763

    /**
     * Returns the lazy item that draws the "Scan order" section header.
     */
    public val lambda_177459876: Function3<LazyItemScope, Composer, Int, Unit>
        @JvmName("getLambda\$177459876\$feature_scan_release")
        get() = _lambda_177459876

    /**
     * Returns the plain slot with the "Hold time (milliseconds)" label.
     */
    public val lambda_neg415971901: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$_415971901\$feature_scan_release")
        get() = _lambda_neg415971901

    /**
     * Returns the plain slot that displays the 100 to 60000 ms range.
     */
    public val lambda_677200470: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$677200470\$feature_scan_release")
        get() = _lambda_677200470

    /**
     * Returns the row content with the Delete icon and the "DELETE SCAN LIST" label.
     */
    public val lambda_1986114864: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$1986114864\$feature_scan_release")
        get() = _lambda_1986114864

    /**
     * Returns the lazy item holding the 88 dp spacer.
     */
    public val lambda_neg112659078: Function3<LazyItemScope, Composer, Int, Unit>
        @JvmName("getLambda\$_112659078\$feature_scan_release")
        get() = _lambda_neg112659078

    /**
     * Returns the text-only row with the "DELETE" label.
     */
    public val lambda_1352101631: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$1352101631\$feature_scan_release")
        get() = _lambda_1352101631

    /**
     * Returns the second text-only "CANCEL" row, keyed -1781838981 and separate from the one
     * returned by lambda_neg543749641.
     */
    public val lambda_neg1781838981: @ExtensionFunctionType Function3<RowScope, Composer, Int, Unit>
        @JvmName("getLambda\$_1781838981\$feature_scan_release")
        get() = _lambda_neg1781838981

    /**
     * Returns the plain slot with the sentence explaining that deletion is local only.
     */
    public val lambda_neg940847798: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$_940847798\$feature_scan_release")
        get() = _lambda_neg940847798

    /**
     * Returns the plain slot that displays "NONE".
     */
    public val lambda_1517854505: Function2<Composer, Int, Unit>
        @JvmName("getLambda\$1517854505\$feature_scan_release")
        get() = _lambda_1517854505
}
