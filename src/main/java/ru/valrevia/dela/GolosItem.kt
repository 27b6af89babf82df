package ru.valrevia.dela

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Голос
internal class GolosItem(
    private val perechitat: () -> Unit,
    private val context: Context,
    private val uvedomleniya: ManagedActivityResultLauncher<String, Boolean>
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Razdel("🔊", "Голос") {
            // The same lambda is reused across recompositions until context or the launcher
            // changes.
            val uvedomleniyaAction = remember(context, uvedomleniya) { { prositUvedomleniya(context, uvedomleniya) } }
            // "golos" is this section's own key; the other items pass different ones.
            BlokNastroek(perechitat, uvedomleniyaAction, "golos")
        }
    }
}
