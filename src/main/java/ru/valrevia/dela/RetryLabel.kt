/*
 * Draws the Material 3 "In 10 minutes" caption at 18sp, and it can only be called inside a Row
 * scope.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.RetryLabel() {
    Text("Через 10 минут", fontSize = 18.sp)
}
