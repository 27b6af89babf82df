/*
 * Renders a padded column headed by the number of tasks handed to other people, followed by one
 * Stroka row per Delo in the given list. Each row's edit and move callbacks write that row's Delo
 * into the caller's pravka or perenos state holders, so a reader of those states learns which task
 * was picked. perechitat is passed to every row unchanged.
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
 * Keeps no state of its own. Both MutableState fields belong to the caller and are only written
 * here, never read.
 */
internal class EkranCardPoruchilContent(
    private val poruchil: List<Delo>,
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
                        "📤 Поручено другим (${poruchil.size})",
                        color = OazisCveta.zelenyyTemnyy,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Rows follow list order, and each lambda captures its own d. An empty list
                    // leaves just the header, which then reads "(0)".
                    poruchil.forEach { d ->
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
