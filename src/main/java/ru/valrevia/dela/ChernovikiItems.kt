/*
 * Renders one Chernovik of the shared list as a card holding an editor and a delete button. Both
 * write straight back into the SnapshotStateList by index, so the list's owner sees each edit or
 * removal.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChernovikiItems(private val chernoviki:SnapshotStateList<Chernovik>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        Card(colors = CardDefaults.cardColors(containerColor = OazisCveta.myatnyy)) {
            Column(modifier = Modifier.padding(12.dp)) {
                val chernovik = chernoviki[index]
                RedaktorDela(chernovik = chernovik, onZamena = { novyy ->
                    chernoviki[index] = novyy
                })
                // Removal shifts every later entry down one index, so callers must recompose these
                // items with fresh indices.
                TextButton(onClick = {
                    chernoviki.removeAt(index)
                }) {
                    Text("Удалить")
                }
            }
        }
    }
}
