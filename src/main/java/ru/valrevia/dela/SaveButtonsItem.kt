/*
 * Builds a lazy-list row with a save button and a clear button, both acting on the shared
 * chernoviki list. Saving hands the list to sokhranitVse along with baza, the context, the
 * uvedomleniya launcher and perechitat. Clearing empties the same list in place. The save label
 * comes from SaveButtonText, which reads that list.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

internal class SaveButtonsItem(
    private val baza: Baza, private val c: Context,
    private val uvedomleniya: ManagedActivityResultLauncher<String, Boolean>,
    private val perechitat: () -> Unit,
    private val chernoviki: SnapshotStateList<Chernovik>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any change to baza, c, uvedomleniya or perechitat rebuilds the save lambda.
            val sokhranit = remember(baza, c, uvedomleniya, perechitat) {
                { sokhranitVse(chernoviki, perechitat, baza, c, uvedomleniya) }
            }
            Button(sokhranit) { SaveButtonText(chernoviki)(this) }
            // No keys: the clear lambda is made once and kept while this slot stays in composition.
            val ochistit = remember { { chernoviki.clear() } }
            OutlinedButton(ochistit) { Text("Очистить") }
        }
    }
}

internal class SaveButtonText(
    private val chernoviki: SnapshotStateList<Chernovik>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading chernoviki.size from the snapshot list makes this text recompose whenever drafts
        // are added or removed, including after the clear button empties the list.
        Text("Сохранить " + Slova.del(chernoviki.size))
    }
}
