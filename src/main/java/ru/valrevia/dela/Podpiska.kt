package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast

/**
 * Подписка «Дела» — пробный период и ссылки на оплату.
 *
 * В проверочной версии оплата внутри приложения не проводится.
 */
object Podpiska {
    const val CENY_URL = "https://pay.example/oplata/ceny?pril=dela"
    const val OPLATA_URL = "https://pay.example/oplata/dela"
    const val CENA_MESYAC = "217" // рублей в месяц

    /** Длина пробного периода в днях. */
    const val PROBNYKH_DNEY = 5
    const val POLITIKA = "https://docs.example/oazis/dela/privacy.html"
    const val SOGLASHENIE = "https://docs.example/oazis/dela/soglashenie.html"

    private fun prefs(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /** Момент первого запуска; при первом вызове запоминается. */
    fun pervyyZapusk(c: Context): Long {
        val sp = prefs(c)
        val zapisano = sp.getLong("pervyy_zapusk", 0L)
        // Zero means nothing is stored yet, so this is the only branch that keeps the first value.
        if (zapisano != 0L) return zapisano
        val teper = System.currentTimeMillis()
        // apply() writes in the background. The caller gets the in-memory value right away and
        // does not wait for the disk.
        sp.edit().putLong("pervyy_zapusk", teper).apply()
        return teper
    }

    /** Сколько дней пробного осталось. */
    fun ostalosDney(c: Context): Int {
        // Integer division counts only whole days. After 4.9 days 4 have passed and 1 of 5
        // remains. After 6 days 5 − 6 = −1, which is raised to 0.
        val proshlo = (System.currentTimeMillis() - pervyyZapusk(c)) / 86_400_000L
        return (PROBNYKH_DNEY - proshlo.toInt()).coerceAtLeast(0)
    }

    fun otkryt(c: Context, adres: String) {
        // NEW_TASK is required when c is not an Activity context. Without it startActivity throws.
        c.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(adres)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun otmenit(c: Context) {
        Toast.makeText(
            c,
            "Подписка по коду — автопродления нет, отменять не нужно.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /** В проверочной версии покупка только показывает подсказку. */
    fun kupit(c: Context) {
        Toast.makeText(c, "В проверочной версии оплата не нужна", Toast.LENGTH_LONG).show()
    }
}
