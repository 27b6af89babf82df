package ru.valrevia.dela

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

/**
 * List item with a row holding a save button and a clear button for chernoviki. The save handler
 * is cached and rebuilt only when what it captures changes.
 */
internal class SaveButtonsItem(
    private val baza: Baza, private val c: Context,
    private val uvedomleniya: ManagedActivityResultLauncher<String, Boolean>,
    private val perechitat: () -> Unit,
    private val chernoviki: SnapshotStateList<Chernovik>
) : (LazyItemScope, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips the whole body when the change flags report nothing new and the composer allows
        // skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-331357744, changed, -1, "ru.valrevia.dela.Ekran.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GlavnayaActivity.kt:458)")
        }
        // Row with 8dp spacing, written out as the inlined layout
        val horizontal: Arrangement.Horizontal = Arrangement.spacedBy(Dp(8f))
        ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
        val modifier: Modifier = Modifier
        val policy: MeasurePolicy = RowKt.rowMeasurePolicy(horizontal, Alignment.Top, composer, 6)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
        val materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        // The row node can only be attached by a UI node applier, so any other applier is rejected
        // before a node is made.
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A node is created only on first insertion. On recomposition the existing node is reused
        // and only updated.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater.constructor_impl(composer)
        Updater.set_impl_2(updater, policy, ComposeUiNode.SetMeasurePolicy)
        Updater.set_impl_2(updater, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written to the node only when it is new or differs from the last value,
        // so unchanged frames skip that write.
        if (updater.inserting || updater.rememberedValue() != currentCompositeKeyHash) {
            updater.updateRememberedValue(currentCompositeKeyHash)
            updater.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
        val rowScope: RowScope = RowScopeInstance
        composer.startReplaceGroup(-1224400529)
        // Any change to baza, c, uvedomleniya or perechitat rebuilds the save lambda. Otherwise
        // the remembered one is reused, so Button gets the same onClick instance and need not
        // recompose.
        val invalid = composer.changedInstance(baza) or composer.changedInstance(c) or
                composer.changedInstance(uvedomleniya) or composer.changed(perechitat)
        var rememberedValue1 = composer.rememberedValue()
        if (invalid || rememberedValue1 === Composer.Empty) {
            rememberedValue1 = {
                sokhranitVse(
                    chernoviki,
                    perechitat,
                    baza,
                    c,
                    uvedomleniya
                )
            }
            composer.updateRememberedValue(rememberedValue1)
        }
        val sokhranit = rememberedValue1 as () -> Unit
        composer.endReplaceGroup()
        ButtonKt.Button(
            sokhranit, null, false, null, null, null, null, null, null,
            ComposableLambdaKt.rememberComposableLambda(-1491951836, true, SaveButtonText(chernoviki), composer, 54),
            composer, 805306368, 510
        )
        composer.startReplaceGroup(5004770)
        var rememberedValue2 = composer.rememberedValue()
        // No keys are checked, so the clear lambda is made once and kept for as long as this slot
        // stays in composition.
        if (rememberedValue2 === Composer.Empty) {
            rememberedValue2 = {
                chernoviki.clear()
            }
            composer.updateRememberedValue(rememberedValue2)
        }
        val ochistit = rememberedValue2 as () -> Unit
        composer.endReplaceGroup()
        ButtonKt.OutlinedButton(
            ochistit, null, false, null, null, null, null, null, null,
            `ComposableSingletons$GlavnayaActivityKt`.INSTANCE.`getLambda$_1549590106$app_proverkaRelease`(),
            composer,
            805306374,
            510
        )
        // Closes the row content, then the node, then the three outer markers, in reverse of their
        // opening. Unbalanced groups break composition.
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}

/**
 * Button label: "Сохранить " followed by Slova.del of the draft count. With 3 drafts the text is
 * "Сохранить " + Slova.del(3).
 */
internal class SaveButtonText(
    private val chernoviki: SnapshotStateList<Chernovik>
) : (RowScope, Composer, Int) -> Unit {

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1491951836,
                changed,
                -1,
                "ru.valrevia.dela.Ekran.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GlavnayaActivity.kt:459)"
            )
        }
        // Reading size here subscribes this lambda to the list, so adding or removing drafts
        // redraws the text.
        TextKt.Text__4IGK_g(
            "Сохранить " + Slova.del(chernoviki.size), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
            0, 0, null, null, composer, 0, 0, 131070
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
