/*
 * Input row for a lazy list: a multi-line field bound to the shared tekstVvoda state, plus a
 * submit button. On submit the text first goes to ekranKomanda, which returns whether it handled
 * it. Only when it did not is the text passed to ekranRazobrat, which adds to chernoviki. The
 * field is cleared either way.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class VvodRow(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val perechitat: () -> Unit,
    private val tekstVvoda: MutableState<String>,
    private val zametka: SnackbarHostState,
    private val chernoviki: SnapshotStateList<Chernovik>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = tekstVvoda.value,
                onValueChange = { tekstVvoda.value = it },
                placeholder = { Text("Новое дело, / команда или /? для справки") },
                singleLine = false,
                maxLines = 3,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // Its enabled flag mirrors the onClick guard, so blank or whitespace-only text can't
            // be submitted.
            FilledTonalButton(
                onClick = {
                    if (tekstVvoda.value.isNotBlank()) {
                        // A recognised command is executed; anything else is parsed into drafts
                        val komanda = ekranKomanda(context, coroutineScope, perechitat, zametka, tekstVvoda.value)
                        if (!komanda) ekranRazobrat(context, chernoviki, tekstVvoda.value)
                        // Clearing also disables the button until new text is typed.
                        tekstVvoda.value = ""
                    }
                },
                enabled = tekstVvoda.value.isNotBlank(),
            ) { Text("+\uD83D\uDED2") }
        }
    }
}
