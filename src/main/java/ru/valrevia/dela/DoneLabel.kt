/*
 * Draws the Material 3 "✓ Done" caption at 22sp. The RowScope receiver means it can only be called
 * inside a Row, such as button content.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.DoneLabel() {
    Text("✓ Сделано", fontSize = 22.sp)
}
