/*
 * Draws the Material 3 "Turn off sound" caption inside a Row at the default text size.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SoundOffLabel() {
    Text("Выключить звук")
}
