package ru.valrevia.dela

import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Передача голосового задания в мозг Дикси.
 * Мост сам ничего не решает: он зовёт общее понимание в Komandy и
 * возвращает на мост слова для ответа. Действия, требующие согласия,
 * ждут подтверждения по токену.
 */
object Peresylka {
    private class Ozhidanie(val kogda: Long, val sdelat: () -> Otvet)
    private val ozhidayut = ConcurrentHashMap<String, Ozhidanie>()

    // Ждёт со времени отправки не навсегда.
    private fun ubratStarye() = ozhidayut.entries.removeIf { System.currentTimeMillis() - it.value.kogda > 120_000L }

    fun komanda(c: Context, fraza: String): Ukho.OtvetMosta {
        ubratStarye()
        val chistyj = Pomoshchnik.ubratObrashchenie(fraza.trim())
        /**
         * The phrase can be empty once the address is removed.
         */
        if (chistyj.isBlank()) return Ukho.OtvetMosta("Не расслышала.", false)
        val plan = Komandy.ponyat(c, chistyj)
            ?: return Ukho.OtvetMosta("Не поняла. Скажите, например: что у меня сегодня.", false)
        Sbor.sobytie(c, "most_komanda", plan.opisanie)
        // Черновик записи сохраняется только после подтверждения.
        plan.chernovik?.let { zapis ->
            val token = UUID.randomUUID().toString()
            // The save runs only from podtverdit, after a spoken yes.
            ozhidayut[token] = Ozhidanie(System.currentTimeMillis()) {
                Komandy.sokhranit(c, zapis).also { Vidzhety.obnovit(c) }
            }
            return Ukho.OtvetMosta("Записываю. " + Komandy.chernovikSlovami(zapis) + ". Верно?", true, token)
        }
        val deystvie = plan.deystvie
        /**
         * Questions, and plans without an action, are simply spoken, with no token.
         */
        if (plan.vopros || deystvie == null) return Ukho.OtvetMosta(plan.opisanie, false)
        if (plan.srazu) {
            // srazu skips confirmation and runs at once.
            val otvet = deystvie().also { Vidzhety.obnovit(c) }
            return Ukho.OtvetMosta(otvet.tekst, false)
        }
        val token = UUID.randomUUID().toString()
        ozhidayut[token] = Ozhidanie(System.currentTimeMillis()) {
            deystvie().also { Vidzhety.obnovit(c) }
        }
        return Ukho.OtvetMosta(plan.opisanie + ". Правильно?", true, token)
    }

    /** Ответ на «правильно?»: выполнить отложенное или отказаться. */
    fun podtverdit(token: String, da: Boolean): String {
        ubratStarye()
        // remove makes each token single-use. A "no" answer also consumes it, and an unknown or
        // purged token gives the timeout reply.
        val otlozhennoe = ozhidayut.remove(token) ?: return "Время вышло — скажите команду ещё раз."
        return if (da) otlozhennoe.sdelat().tekst else "Хорошо, не делаю."
    }
}
