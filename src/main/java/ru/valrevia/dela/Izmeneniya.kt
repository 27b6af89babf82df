package ru.valrevia.dela

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

// Счётчик изменений данных: otmetit() увеличивает nomer, на который может подписаться UI.
object Izmeneniya {
    /**
     * Only otmetit() changes nomer, one step per call, so every change yields a new value.
     */
    var nomer by mutableIntStateOf(0)
        private set

    // Compose-state меняем на главном потоке.
    fun otmetit() { Handler(Looper.getMainLooper()).post { nomer++ } }
}
