package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

/**
 * List item that draws PolosaPrivychek, passing obnovit and perechitat through unchanged.
 */
internal class PrivacyBarItem(private val obnovit: Int, private val perechitat: () -> Unit) : (LazyItemScope, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // When the flags report no change and skipping is allowed, the bar is not redrawn.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1242043138, changed, -1, "ru.valrevia.dela.Ekran.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GlavnayaActivity.kt:466)")
        }
        PolosaPrivychek(obnovit, perechitat, composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
