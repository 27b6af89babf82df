/*
 * SLOVO is built once from the SLOVAR keys, muzhskoy replaces every whole-word match through a
 * table lookup, and dlyaGolosa applies that only when its flag is true.
 */
package ru.valrevia.dela

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Заменяет формы женского рода из таблицы на формы мужского рода,
 * сохраняя заглавную первую букву.
 */
object Rod {

    /**
     * Keys must be lowercase, because matches are looked up after lowercasing; a capitalised key
     * would match but never be replaced.
     */
    private val SLOVAR: Map<String, String> = mapOf(
        "вернула" to "вернул",
        "выключила" to "выключил",
        "говорила" to "говорил",
        "держала" to "держал",
        "добавила" to "добавил",
        "дождалась" to "дождался",
        "завела" to "завёл",
        "записала" to "записал",
        "нашла" to "нашёл",
        "отключила" to "отключил",
        "отметила" to "отметил",
        "переименовала" to "переименовал",
        "перенесла" to "перенёс",
        "поняла" to "понял",
        "разобрала" to "разобрал",
        "расслышала" to "расслышал",
        "сделала" to "сделал",
        "сняла" to "снял",
        "убрала" to "убрал",
        "удалила" to "удалил",
        "рада" to "рад",
        "готова" to "готов",
        "смогла" to "смог",
    )

    /**
     * The \p{L} lookarounds keep keys inside longer words untouched; keys are joined unescaped, so
     * they must stay free of regex metacharacters.
     */
    private val SLOVO = Regex(
        "(?<![\\p{L}])(" + SLOVAR.keys.joinToString("|") + ")(?![\\p{L}])",
        RegexOption.IGNORE_CASE
    )

    fun muzhskoy(t: String): String = SLOVO.replace(t) { m ->
        val g = SLOVAR[m.value.lowercase()] ?: return@replace m.value
        // Only the first letter's case carries over: "Сделала" gives "Сделал", and "СДЕЛАЛА" also
        // gives "Сделал".
        if (m.value[0].isUpperCase()) g.replaceFirstChar { it.uppercase() } else g
    }

    /**
     * Rod.muzhskoy is qualified because the parameter muzhskoy shadows the function name.
     */
    fun dlyaGolosa(t: String, muzhskoy: Boolean): String =
        if (muzhskoy) Rod.muzhskoy(t) else t
}
