/*
 * Draws a microphone emoji as Glance text, so it belongs in app-widget layouts rather than regular
 * Compose screens.
 */
package ru.valrevia.dela

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
fun MicLabel() {
    Text(
        text = "🎤",
        style = TextStyle(color = ColorProvider(Color.White), fontSize = 26.sp),
    )
}
