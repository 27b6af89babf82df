package ru.valrevia.dela

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Уведомление-вопрос: показывает список и предлагает прочитать его голосом. */
object Spros {
    const val CHITAT = "ru.valrevia.dela.CHAS_CHITAT"

    fun sprosit(c: Context, id: Int, zagolovok: String, tekst: String, vopros: String, spisokGolosom: String) {
        val chitat = PendingIntent.getBroadcast(c, id,
            Intent(c, ChasPriemnik::class.java).setAction(CHITAT).putExtra("tekst", spisokGolosom),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        Podtalkivanie.pokazat(c, id, zagolovok, tekst, knopki = listOf("🔊 Прочитать" to chitat), bezGolosa = true)
        // В голосовом режиме вопрос звучит вслух; ответ — кнопка «Прочитать».
        if (Zvuk.rezhim(c) == Zvuk.GOLOS && !Stop.vkl(c)) Govorun.skazat(c, vopros)
    }
}
