/*
 * Full-width outlined button for a lazy list that opens the command window by setting the shared
 * oknoKomand flag to true. The button only ever sets it to true, so closing the window is left to
 * other code.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OknoKomandKnopka(private val oknoKomand: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedButton(onClick = { oknoKomand.value = true }, modifier = Modifier.fillMaxWidth()) {
            // A null content description marks the icon as decorative, since the label text
            // follows it.
            Icon(Icons.Outlined.Keyboard, null)
            Spacer(Modifier.width(8.dp))
            Text("Окно команд — все команды с примерами и справкой")
        }
    }
}
