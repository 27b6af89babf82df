/*
 * Shows BlokNastroek with key "napominaniya" directly, without a Razdel header. It passes
 * perechitat and a callback that runs prositUvedomleniya with the launcher.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Напоминания - без обёртки Razdel, сразу блок настроек
internal class NapominaniyaItem(
    private val perechitat: () -> Unit,
    private val context: Context,
    private val uvedomleniya: ManagedActivityResultLauncher<String, Boolean>
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Keyed on context and launcher, so the callback is rebuilt only when either one changes.
        val uvedomleniyaAction = remember(context, uvedomleniya) { { prositUvedomleniya(context, uvedomleniya) } }
        BlokNastroek(perechitat, uvedomleniyaAction, "napominaniya")
    }
}
