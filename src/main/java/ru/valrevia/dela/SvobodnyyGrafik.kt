package ru.valrevia.dela

import android.content.ContentValues
import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Свободный график: без заранее вбитых начала и конца дня. Отметили начало смены —
 * поехали, отмечаем перерыв, продолжение, конец. Из отметок сами считаем, сколько отработано
 * и сколько за это причитается.
 */
object SvobodnyyGrafik {

    // Ставка и режим смены — общие настройки приложения.
    private fun prefs(c: Context) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /** Ставка в час: сколько приносит час смены. 0 — не задана, деньги не считаем. */
    fun stavka(c: Context): Int = prefs(c).getInt("smena_stavka", 0)

    /** Id любимого режима, который ставится сам в начале смены и снимается в конце. */
    fun rezhim(c: Context): String = prefs(c).getString("smena_rezhim", "") ?: ""

    /**
     * A rate of 0 turns money figures off. A blank mode id turns mode switching off at shift start
     * and end.
     */
    fun zapisatNastroyki(c: Context, stavka: Int, rezhim: String) {
        prefs(c).edit()
            .putInt("smena_stavka", stavka)
            .putString("smena_rezhim", rezhim)
            .apply()
    }

    private fun toEpochMillis(t: LocalDateTime): Long =
        t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Days come from the device's current time zone, so shift dates follow the zone at query time.
     */
    private fun den(t: Long): LocalDate =
        Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()

    private fun chasy(t: Long): String = Instant.ofEpochMilli(t)
        .atZone(ZoneId.systemDefault()).toLocalTime()
        .let { "%d:%02d".format(it.hour, it.minute) }

    fun dlitelnost(ms: Long): String {
        // Integer division drops leftover seconds, so 3_725_000 ms gives 62 minutes, shown as 1
        // hour 2 minutes.
        val minut = (ms / 60_000).toInt()
        val h = minut / 60
        val m = minut % 60
        // With zero hours the minutes part is always kept, so under one minute still yields a
        // non-empty phrase instead of an empty string.
        return listOfNotNull(
            if (h > 0) Slova.chasov(h) else null,
            if (m > 0 || h == 0) Slova.minut(m).replace("минуту", "минута") else null,
        ).joinToString(" ")
    }

    // ── смена: начало, пауза, продолжение, конец ───────────────────────────

    /** Отметить начало смены. Если уже идёт — честно скажет, с которого часу. */
    fun nachat(c: Context, b: Baza, seychas: Long = System.currentTimeMillis()): String {
        // Only one open shift is allowed. A repeated start just reports the running one.
        tekushchayaSmena(b)?.let { sm ->
            return "Смена уже идёт с ${chasy(sm.nachalo)} — отработано ${dlitelnost(sm.rabotaMs(seychas))}."
        }

        b.writableDatabase.insert("smeny", null, ContentValues().apply {
            put("nachalo", seychas)
        })

        // Режим, который мы ставим в начале и снимаем в конце смены.
        val rezhimSmeny = rezhim(c).takeIf { it.isNotBlank() }
            ?.let { id -> Rezhimy.spisok(c).firstOrNull { it.id == id } }
        // The mode is switched on only if a different one is active, so an already-active mode
        // isn't turned on again.
        if (rezhimSmeny != null && Rezhimy.aktivnyyId(c) != rezhimSmeny.id) {
            Rezhimy.vklyuchit(c, rezhimSmeny)
        }

        val rezhimHvost = if (rezhimSmeny == null) "" else
            " Режим «${rezhimSmeny.nazvanie}» включён."
        return "Смена началась в ${chasy(seychas)}.$rezhimHvost Закончить — скажите: конец смены."
    }

    /**
     * Закончить смену. Сразу скажет, сколько отработано за смену и за сегодня и (если задана ставка)
     * сколько это в деньгах.
     */
    fun zakonchit(c: Context, b: Baza, seychas: Long = System.currentTimeMillis()): String {
        val sm = tekushchayaSmena(b)
            ?: return "Смена не идёт. Начать — скажите: начинаю работу."

        // Если смена закрывается во время перерыва — он тоже идёт в паузы.
        val konec = seychas
        // A non-zero pauzaS means a break is running. Its time so far is added, so closing during
        // a break counts it as pause.
        val pauza = sm.pauzaS.takeIf { it > 0 }?.let { seychas - it } ?: 0L
        val pauzy = sm.pauzyMs + pauza

        b.writableDatabase.update(
            "smeny", ContentValues().apply {
                put("konec", konec)
                put("pauzy_ms", pauzy)
                // Clearing pauzaS keeps the closed shift from reading as being on a break.
                put("pauza_s", 0)
            }, "id = ?", arrayOf(sm.id.toString())
        )

        val zakonchena = sm.copy(konec = konec, pauzyMs = pauzy, pauzaS = 0)
        val rabotaMs = zakonchena.rabotaMs(seychas)

        // Снимаем режим, если он всё ещё включён.
        rezhim(c).takeIf { it.isNotBlank() && Rezhimy.aktivnyyId(c) == it }
            ?.let { Rezhimy.vyklyuchit(c) }

        val dengiTekst = dengi(c, rabotaMs)
        val denHvost = if (dengiTekst == null) "" else " Заработано около $dengiTekst."
        // Today's total covers only shifts that started today. A shift started before midnight
        // counts toward the previous day.
        return "Смена закончена: ${dlitelnost(rabotaMs)}.$denHvost " +
            "За сегодня — ${dlitelnost(zaPeriod(b, den(seychas), den(seychas), seychas))}."
    }

    /** Начать перерыв в текущей смене. */
    fun pereryv(b: Baza, seychas: Long = System.currentTimeMillis()): String {
        val sm = tekushchayaSmena(b) ?: return "Смена не идёт."
        // A second break request keeps the first start time instead of overwriting it.
        if (sm.pauzaS > 0) return "Перерыв уже идёт с ${chasy(sm.pauzaS)}. " +
            "Продолжить — скажите: продолжаю работу."

        b.writableDatabase.update(
            "smeny", ContentValues().apply { put("pauza_s", seychas) },
            "id = ?", arrayOf(sm.id.toString())
        )
        return "Перерыв. Скажите «продолжаю работу», когда вернётесь."
    }

    fun prodolzhit(b: Baza, seychas: Long = System.currentTimeMillis()): String {
        val sm = tekushchayaSmena(b) ?: return "Смена не идёт. Начать — скажите: начинаю работу."
        if (sm.pauzaS == 0L) return "Работаем: отработано ${dlitelnost(sm.rabotaMs(seychas))}."

        b.writableDatabase.update(
            "smeny", ContentValues().apply {
                // Each break is added to the running total. For example, 600_000 ms already paused
                // plus a 10:00–10:15 break gives 1_500_000.
                put("pauzy_ms", sm.pauzyMs + (seychas - sm.pauzaS))
                put("pauza_s", 0)
            }, "id = ?", arrayOf(sm.id.toString())
        )
        return "Продолжаем. Перерыв был ${dlitelnost(seychas - sm.pauzaS)}."
    }

    // ── ответы: сколько наработано и сколько заработано ────────────────────

    /** Отработано ms за период дат — по всем сменам, что начались в эти дни. */
    fun zaPeriod(b: Baza, ot: LocalDate, po: LocalDate, seychas: Long = System.currentTimeMillis()): Long =
        smeny(b, toEpochMillis(ot.atStartOfDay()))
            .filter { val d = den(it.nachalo); !d.isBefore(ot) && !d.isAfter(po) }
            .sumOf { it.rabotaMs(seychas) }

    /** Сколько это в рублях по ставке — или null, если ставка не задана. */
    fun dengi(c: Context, ms: Long): String? {
        val stavka = stavka(c).takeIf { it > 0 } ?: return null
        // At a rate of 400, 5_400_000 ms (1.5 h) gives 600.
        val summa = ms / 3_600_000.0 * stavka
        return "${Celi.chislo(summa.roundToInt().toDouble())} ₽"
    }

    /**
     * Ответ на «сколько отработано»: за неделю, месяц, вчера или сегодня — по словам в [khvost].
     * Если смена идёт сейчас, добавит, с какого часа.
     */
    fun skolko(
        c: Context,
        b: Baza,
        khvost: String,
        seg: LocalDate = LocalDate.now(),
        seychas: Long = System.currentTimeMillis(),
    ): String {
        // Week starts on Monday. On Thursday (value 4), 3 days back is Monday. The checks run in
        // order, so a phrase with "недел" wins over "месяц".
        val (ot, kogda) = when {
            "недел" in khvost -> seg.minusDays((seg.dayOfWeek.value - 1).toLong()) to "на этой неделе"
            "месяц" in khvost -> seg.withDayOfMonth(1) to "в этом месяце"
            "вчера" in khvost -> seg.minusDays(1) to "вчера"
            else -> seg to "сегодня"
        }
        // Вчера — один день, остальные периоды идут до сегодняшнего дня.
        val po = if (kogda == "вчера") ot else seg
        val rabotaMs = zaPeriod(b, ot, po, seychas)

        val sm = tekushchayaSmena(b)
        val seychasHvost = if (sm == null) "" else
            " Сейчас на смене с ${chasy(sm.nachalo)}" + (if (sm.naPereryve) ", перерыв." else ".")
        val denHvost = dengi(c, rabotaMs)?.let { " Это около $it." } ?: ""
        return "Отработано $kogda: ${dlitelnost(rabotaMs)}.$denHvost$seychasHvost"
    }

}
