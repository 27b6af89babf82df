package ru.valrevia.dela

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * SelectionContainer lets the user select and copy the transcript text.
 */
@Composable private fun SelectionContainerText(t: String) {
    SelectionContainer {
        Text(t, fontSize = 17.sp, modifier = Modifier.padding(top = 12.dp))
    }
}
