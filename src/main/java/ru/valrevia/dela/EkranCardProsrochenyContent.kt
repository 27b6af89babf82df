/*
 * Draws the overdue-assignments section: a red header with the count of overdue tasks, then one
 * Stroka row per entry of prosrocheny. Choosing edit or move on a row stores that row's Delo in
 * the caller-owned pravka or perenos state. The reload callback perechitat goes to every row
 * unchanged.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Mirrors the assigned-tasks card except for the header text and colour. The list is displayed as
 * given, with no filtering or sorting here.
 */
internal class EkranCardProsrochenyContent(
    private val prosrocheny: List<Delo>,
    private val context: Context,
    private val perechitat: () -> Unit,
    private val pravka: MutableState<Delo?>,
    private val perenos: MutableState<Delo?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        scope.apply {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "⏰ Просрочены поручения (${prosrocheny.size})",
                        color = KRASNYY,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Each lambda closes over its own d, so clicking any row writes exactly that
                    // task. With no overdue tasks only the header remains, showing "(0)".
                    prosrocheny.forEach { d ->
                        Stroka(
                            delo = d,
                            context = context,
                            onRedaktirovat = { pravka.value = d },
                            onPerenesti = { perenos.value = d },
                            onPerechitat = perechitat
                        )
                    }
                }
        }
    }
}
