package ru.valrevia.dela

import android.content.Context
import android.os.Build
import java.time.LocalDateTime

/**
 * Отзыв разработчику, в свободной форме, что пришло в голову.
 * Отзыв сохраняется обычным файлом через Sbor.
 */
object Otzyv {
    const val POCHTA = "otzyvy@dela.example"

    private fun nazvanieApp(): String = "Дела"

    fun tekst(
        novoe: String,    // что хочется видеть новым
        nravitsya: String,// что нравится
        minusy: String,   // ошибки, неудобства
        slomano: String,  // что сломано
    ): String = buildString {
        append("Отзыв «${nazvanieApp()}» 4.2 (101), ")
        append("${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n")
        // The ISO timestamp is cut to 16 characters, keeping date, "T", hours and minutes and
        // dropping the seconds.
        append(LocalDateTime.now().toString().take(16)).append("\n\n")
        // Blank sections are left out entirely, and the filled ones are trimmed.
        if (novoe.isNotBlank()) append("Что нового хочу видеть:\n").append(novoe.trim()).append("\n\n")
        if (nravitsya.isNotBlank()) append("Что нравится:\n").append(nravitsya.trim()).append("\n\n")
        if (minusy.isNotBlank()) append("Недостатки и минусы:\n").append(minusy.trim()).append("\n\n")
        if (slomano.isNotBlank()) append("Что исправить / что не работает:\n").append(slomano.trim()).append("\n")
    }

    /** Сохранить отзыв файлом и вернуть ответ для человека. */
    fun otpravit(c: Context, t: String): String {
        // The name carries epoch milliseconds, so two reviews saved in the same millisecond get
        // the same file name.
        Sbor.dobavitFayl(c, "otzyv-${System.currentTimeMillis()}.txt", t.toByteArray())
        return "Спасибо! Отзыв ушёл разработчику."
    }
}
