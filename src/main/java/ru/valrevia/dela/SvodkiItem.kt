/*
 * Shows BlokNastroek with key "svodki" inside a Razdel section. It passes perechitat and a
 * remembered callback that runs prositUvedomleniya with the notification launcher.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Голосовые сводки
internal class SvodkiItem(
    private val perechitat: () -> Unit,
    private val context: Context,
    private val uvedomleniya: ManagedActivityResultLauncher<String, Boolean>
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Razdel("☀️", "Голосовые сводки") {
            // Keyed on context and launcher, so the callback stays the same across recompositions
            // until either changes.
            val uvedomleniyaAction = remember(context, uvedomleniya) { { prositUvedomleniya(context, uvedomleniya) } }
            BlokNastroek(perechitat, uvedomleniyaAction, "svodki")
        }
    }
}
