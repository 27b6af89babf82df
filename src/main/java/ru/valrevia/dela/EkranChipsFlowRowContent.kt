/*
 * Builds the owner filter chips inside a flow row: a fixed own-tasks chip, an assigned chip that
 * appears only when poruchil is non-empty, and one chip per (slug, name) pair in razreshili. The
 * selection lives in two shared states: chi holds a chosen slug or null, and pokazatPoruchil flags
 * the assigned view. The click handlers never leave both set at once, so each tap switches between
 * owner modes.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class EkranChipsFlowRowContent(
    private val poruchil: List<Delo>,
    private val razreshili: List<Pair<String, String>>,
    private val chi: MutableState<String?>,
    private val pokazatPoruchil: MutableState<Boolean>,
    private val prosrocheny: List<Delo>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        scope.apply {
                Text("Чьи дела:", modifier = Modifier.align(Alignment.CenterVertically), fontSize = 14.sp)
                // Shows as selected only when neither a slug nor the assigned view is active.
                // Clicking it resets both states to this default.
                FilterChip(
                    selected = chi.value == null && !pokazatPoruchil.value,
                    onClick = {
                        chi.value = null
                        pokazatPoruchil.value = false
                    },
                    label = { Text("Мои") }
                )
                // The chip is omitted when nothing is assigned. Its ⏰ suffix appears when any
                // overdue task also occurs in poruchil, matched by equality through in. For
                // example, 3 assigned with one overdue gives "Поручено (3) ⏰".
                if (poruchil.isNotEmpty()) {
                    // A second click turns the flag off and leaves chi alone. Because the handlers
                    // keep chi null while the flag is on, the Мои chip then becomes selected.
                    FilterChip(
                        selected = pokazatPoruchil.value,
                        onClick = {
                            pokazatPoruchil.value = !pokazatPoruchil.value
                            // Showing assigned tasks clears the selected owner
                            if (pokazatPoruchil.value) chi.value = null
                        },
                        label = {
                            Text("Поручено (${poruchil.size})" + if (prosrocheny.any { it in poruchil }) " ⏰" else "")
                        }
                    )
                }
                // The slug is what is stored in chi and compared for selection, while imya is only
                // the label. Pairs sharing a slug would therefore highlight together.
                razreshili.forEach { (slug, imya) ->
                    FilterChip(
                        selected = chi.value == slug,
                        onClick = {
                            chi.value = slug
                            pokazatPoruchil.value = false
                        },
                        label = { Text(imya) }
                    )
                }
        }
    }
}
