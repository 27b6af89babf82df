package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

/**
 * Draws one Stroka per Delo. The edit and move actions are cached per item so rows get stable
 * callbacks.
 */
class ItemContentLambda(private val items: List<Any?>, private val c: Context,
                        private val perechitat: () -> Unit,
                        private val pravkaDelegate: MutableState<*>,
                        private val perenosDelegate: MutableState<*>) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var realChanged: Int = changed
        // With no caller info for scope, asks the composer directly: 4 means changed, 2 means
        // same.
        if (changed and 6 == 0) {
            realChanged = composer.changed(scope).let { if (it) 4 else 2 } or changed
        }
        // The same check for index, in bits 0x30: 0x20 means changed, 0x10 means same.
        if (changed and 0x30 == 0) {
            realChanged = realChanged or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless the flags show scope and index unchanged and the composer allows
        // skipping.
        if (realChanged and 0x93 != 0x92 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, realChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Any item that is not a Delo fails this cast with ClassCastException.
            val delo = items[index] as Delo
            composer.startReplaceGroup(-328191660)
            composer.startReplaceGroup(-1633490746)
            // The edit action is rebuilt only when delo is a different instance than last time.
            val rememberedValue = composer.changedInstance(delo)
            var rememberedValue2 = composer.rememberedValue()
            if (rememberedValue || rememberedValue2 === Composer.Empty) {
                rememberedValue2 = PravkaAction(delo, pravkaDelegate)
                composer.updateRememberedValue(rememberedValue2)
            }
            val pravka = rememberedValue2 as () -> Unit
            composer.endReplaceGroup()
            // Same key as the group before. The two sibling groups are told apart by their order,
            // so it must stay fixed.
            composer.startReplaceGroup(-1633490746)
            val rememberedValue3 = composer.changedInstance(delo)
            var rememberedValue4 = composer.rememberedValue()
            if (rememberedValue3 || rememberedValue4 === Composer.Empty) {
                rememberedValue4 = PerenosAction(delo, perenosDelegate)
                composer.updateRememberedValue(rememberedValue4)
            }
            val perenos = rememberedValue4 as () -> Unit
            composer.endReplaceGroup()
            Stroka(delo, c, pravka, perenos, perechitat, composer, Delo.`$stable`)
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
