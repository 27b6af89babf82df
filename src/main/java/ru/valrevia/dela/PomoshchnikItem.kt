/*
 * Shows a Razdel section containing BlokNastroek with key "sluh" and the KartochkaZarulem card.
 * BlokRezhimov is added only when Svyaz.estZarulem(context) returns false.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Помощник: настройки и карточка «За рулём»; блок режимов только если Svyaz.estZarulem ложно
internal class PomoshchnikItem(
    private val perechitat: () -> Unit,
    private val context: Context,
    private val uvedomleniya: ManagedActivityResultLauncher<String, Boolean>,
    private val obnovit: Int
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Razdel("🎙", "Помощник") {
            // The same remembered prositUvedomleniya callback is used by the other settings items.
            val uvedomleniyaAction = remember(context, uvedomleniya) { { prositUvedomleniya(context, uvedomleniya) } }
            BlokNastroek(perechitat, uvedomleniyaAction, "sluh")
            KartochkaZarulem()
            // The check is made on each recomposition and is not remembered. obnovit goes to
            // BlokRezhimov unchanged.
            if (!Svyaz.estZarulem(context)) BlokRezhimov(obnovit)
        }
    }
}
