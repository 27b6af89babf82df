/*
 * Schedules and shows gentle nudges for a to-do and habit list: a 13:00 "start small" hint, a
 * Sunday 19:00 weekly summary, and for each habit daily reminder repeats plus an end-of-day check.
 * postavitVse cancels and re-arms the alarms through postavit. Each alarm is a broadcast
 * PendingIntent to PodtalkPriemnik, told apart by its action and request code. The handlers
 * polden, itogNedeli, privychka and propusk build text and show it through pokazat, and the habit
 * handlers re-arm their own alarm for the next day. The on/off switch lives in the "dela"
 * SharedPreferences, and zapisat reschedules right after changing it.
 */
package ru.valrevia.dela

import android.content.ContentValues
import java.time.LocalDate
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * sdelano_kogda holds milliseconds, so it is divided by 1000 for 'unixepoch' (1700000000000
 * becomes 1700000000). Days are local calendar days, with each day counted once, from ot onward.
 */
fun Baza.dniSVypolnennym(ot: LocalDate): Set<LocalDate> = readableDatabase
    .rawQuery("SELECT DISTINCT date(sdelano_kogda / 1000, 'unixepoch', 'localtime') FROM dela WHERE sdelano = 1 AND sdelano_kogda IS NOT NULL", null)
    .use { c ->
        val set = mutableSetOf<LocalDate>()
        while (c.moveToNext()) c.getString(0)?.let { LocalDate.parse(it) }?.let { if (!it.isBefore(ot)) set += it }
        set
    }

/** Оставляет на сегодня главные несделанные дела, остальные разовые переносит на завтра. */
fun Baza.ostavitGlavnye(seg: LocalDate, ostavit: Set<Long> = emptySet(), skolko: Int = 3): List<Long> {
    val nesdelannye = zaDni(seg, seg).filter { !it.sdelano }
    // The list is in priority order: explicitly kept tasks, then important ones, then timed ones,
    // then the rest. distinctBy keeps the first occurrence. With skolko 3 and five ids in ostavit,
    // all five are kept.
    val glavnye = (nesdelannye.filter { it.id in ostavit } + nesdelannye.filter { it.vazhnoe } +
            nesdelannye.filter { it.vremya != null } + nesdelannye)
        .distinctBy { it.id }.take(maxOf(skolko, ostavit.size))
    // Only one-off tasks (Povtor.NET) are moved, and each move adds 1 to perenoseno. Repeating
    // tasks always stay.
    val sdvinut = nesdelannye.filter { it.id !in glavnye.map(Delo::id).toSet() && it.povtor == Povtor.NET }
    sdvinut.forEach { delo ->
        writableDatabase.execSQL(
            "UPDATE dela SET den = ?, perenoseno = perenoseno + 1 WHERE id = ?",
            arrayOf<Any>(seg.plusDays(1).toString(), delo.id))
    }
    return sdvinut.map(Delo::id)
}

/** Возвращает дела на указанный день. */
fun Baza.vernutNaSegodnya(id: List<Long>, seg: LocalDate) = id.forEach {
    // Only den is reset here, and perenoseno keeps its count. An empty list changes nothing.
    writableDatabase.update("dela", ContentValues().apply {
        put("den", seg.toString())
    }, "id = ?", arrayOf(it.toString()))
}

/** Мягкое подталкивание: с чего начать, итог недели, привычки. */
object Podtalkivanie {

    /**
     * Channel id used both when creating the channel in kanal and when building every notification
     * in pokazat, so the two must stay equal.
     */
    private const val KANAL = "dela_motivaciya"
    private val POLDEN_VREMYA: LocalTime = LocalTime.of(13, 0)
    /**
     * Broadcast actions; Android matches PendingIntents by action, component and request code but
     * ignores extras, so an alarm is identified by action plus code.
     */
    const val POLDEN = "ru.valrevia.dela.POLDEN"
    const val VECHER_PODT = "ru.valrevia.dela.VECHER_PODT"
    const val NEDELYA = "ru.valrevia.dela.NEDELYA"
    const val PRIVYCHKA = "ru.valrevia.dela.PRIVYCHKA"
    const val PRIVYCHKA_PROPUSK = "ru.valrevia.dela.PRIVYCHKA_PROPUSK"
    const val PRIVYCHKA_SDELANO = "ru.valrevia.dela.PRIVYCHKA_SDELANO"
    const val OSTAVIT_GLAVNOE = "ru.valrevia.dela.OSTAVIT_GLAVNOE"

    private fun p(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
    /**
     * The switch reads as on until zapisat has ever stored false.
     */
    fun vkl(c: Context): Boolean = p(c).getBoolean("podtalkivat", true)
    fun zapisat(c: Context, v: Boolean) {
        // apply updates the in-memory preferences at once, so postavitVse already sees the new
        // value through vkl.
        p(c).edit().putBoolean("podtalkivat", v).apply()
        postavitVse(c)
    }

    /**
     * With FLAG_UPDATE_CURRENT the same action and code always yield the same PendingIntent with
     * refreshed extras, which is also how am.cancel finds an alarm: by building an equal one.
     */
    private fun signal(c: Context, deystvie: String, kod: Int, id: Long = 0L): PendingIntent =
        PendingIntent.getBroadcast(
            c, kod,
            Intent(c, PodtalkPriemnik::class.java).setAction(deystvie).putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    private fun postavit(c: Context, kogda: LocalDateTime, pi: PendingIntent) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        // Local wall-clock time is turned into an absolute instant in the current system zone, and
        // the alarm keeps that instant.
        val ms = kogda.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Точно — только если точные будильники разрешены; иначе неточно.
        if (Napominaniya.tochnyeMozhno(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi)
    }

    /**
     * Next occurrence of a clock time: at 12:59 for 13:00 it gives today 13:00, at 14:00 it gives
     * tomorrow 13:00, and at exactly 13:00 it is not after now, so also tomorrow.
     */
    private fun sleduyushchiy(vremya: LocalTime): LocalDateTime {
        val kogda = LocalDate.now().atTime(vremya)
        return if (kogda.isAfter(LocalDateTime.now())) kogda else kogda.plusDays(1)
    }

    /**
     * Cancelling first means that when vkl is false the midday and weekly alarms are removed and
     * not re-armed; habit alarms and the hourly reminder are set up either way.
     */
    fun postavitVse(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        // Снимаем прежние.
        for (pi in listOf(
            signal(c, POLDEN, -5), signal(c, VECHER_PODT, -6), signal(c, NEDELYA, -7)
        )) am.cancel(pi)

        if (vkl(c)) {
            postavit(c, sleduyushchiy(POLDEN_VREMYA), signal(c, POLDEN, -5))
            // Воскресенье 19:00 — итог недели.
            val voskres = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
                .atTime(19, 0)
            // nextOrSame returns today when today is Sunday; Sunday at 20:00 that time has passed,
            // so plusWeeks(1) moves it to next Sunday 19:00, while on Saturday it gives tomorrow
            // 19:00.
            val kogdaNedelya = if (voskres.isAfter(LocalDateTime.now())) voskres else voskres.plusWeeks(1)
            postavit(c, kogdaNedelya, signal(c, NEDELYA, -7))
        }

        // Записываем в журнал расписание привычек.
        val strokiPriv = Baza(c).privychki().joinToString("; ") { pr ->
            val vremya = pr.vseNapominaniya().joinToString(",").ifEmpty { "без времени" }
            "${pr.chistoeNazvanie()}: $vremya / проверка ${pr.konecDnya()}"
        }
        // Writes one log event with every habit's reminder times and end-of-day check time, plus
        // whether exact alarms are allowed.
        Sbor.sobytie(c, "privychki_budilniki", strokiPriv, mapOf(
            "tochnye" to Napominaniya.tochnyeMozhno(c)
        ))

        // Ежедневные повторы каждой привычки (до 10 раз; в конце дня — проверка).
        for (pr in Baza(c).privychki()) {
            // Clearing all slots first keeps an alarm from staying armed when a habit's reminder
            // list has shrunk, say from three times to two.
            snyatPrivychku(c, pr.id)
            // Index i goes into the request code, so capping at 10 keeps a habit's repeats inside
            // its own block of ten codes.
            pr.vseNapominaniya().take(10).forEachIndexed { i, vr ->
                postavit(c, sleduyushchiy(LocalTime.parse(vr)), signalPr(c, PRIVYCHKA, pr.id, i))
            }
            // The end-of-day check always uses index 9 under the PRIVYCHKA_PROPUSK base, separate
            // from the reminder codes.
            postavit(c, sleduyushchiy(pr.konecDnya()), signalPr(c, PRIVYCHKA_PROPUSK, pr.id, 9))
        }

        // Часовое напоминание.
        Chasovoe.postavit(c)
    }

    /**
     * Request code = base + id*10 + i: habit id 3, repeat 2 gives 500032, and its end-of-day check
     * gives 800039.
     */
    private fun signalPr(c: Context, deystvie: String, id: Long, i: Int): PendingIntent =
        PendingIntent.getBroadcast(
            c, (if (deystvie == PRIVYCHKA_PROPUSK) 800000 else 500000) + id.toInt() * 10 + i,
            Intent(c, PodtalkPriemnik::class.java).setAction(deystvie)
                .putExtra("id", id).putExtra("i", i),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Снять все сигналы привычки. */
    fun snyatPrivychku(c: Context, id: Long) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        // Also cancels a PRIVYCHKA alarm with code 500000+id (500003 for id 3); extras do not take
        // part in matching.
        am.cancel(signal(c, PRIVYCHKA, 500000 + id.toInt(), id))
        for (i in 0..9) am.cancel(signalPr(c, PRIVYCHKA, id, i))
        am.cancel(signalPr(c, PRIVYCHKA_PROPUSK, id, 9))
    }

    private fun kanal(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists leaves it in place, updating only name and
        // description, so calling kanal before every notification is harmless.
        nm.createNotificationChannel(NotificationChannel(KANAL, "Подсказки и привычки",
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Мягкие подсказки: с чего начать, что перенести, итог недели, привычки"
        })
    }

    const val MNOGO_DEL = 7

    /**
     * Content intents use code 7 for the "dela" tab and 8 for any other tab, so all other tabs
     * share one PendingIntent whose extras are replaced by the latest call.
     */
    private fun otkryt(c: Context, vkladka: String = "dela"): PendingIntent = PendingIntent.getActivity(
        c, if (vkladka == "dela") 7 else 8,
        Intent(c, GlavnayaActivity::class.java)
            .putExtra("vkladka", vkladka)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * nomer is the notification id; showing again with the same nomer replaces the earlier
     * notification. The notification and the voice part are checked separately, so voice can run
     * even when the notification is not shown.
     */
    fun pokazat(c: Context, nomer: Int, zagolovok: String, tekst: String,
                knopki: List<Pair<String, PendingIntent>> = emptyList(),
                vkladka: String = "dela", zvonok: Boolean = false,
                golos: String? = null, bezGolosa: Boolean = false) {
        if (Napominaniya.mozhnoPokazat(c)) {
            kanal(c)
            val b = NotificationCompat.Builder(c, KANAL)
                .setSmallIcon(R.drawable.znachok_uvedomleniya)
                .setContentTitle(zagolovok).setContentText(tekst)
                .setStyle(NotificationCompat.BigTextStyle().bigText(tekst))
                .setContentIntent(otkryt(c, vkladka))
                .setAutoCancel(true)
            // Icon 0 shows the buttons with text only.
            for ((nazvanie, deistvie) in knopki) b.addAction(0, nazvanie, deistvie)
            NotificationManagerCompat.from(c).notify(nomer, b.build())
        }
        // Звонок привычки — через foreground-сервис. С bezGolosa — только уведомление.
        if (zvonok && !bezGolosa && !Stop.vkl(c)) {
            try {
                Sbor.sobytie(c, "privychka_zvonok", zagolovok)
                val intent = Intent(c, ZvonokSluzhba::class.java)
                val tekstZvonka = golos
                    ?: "$zagolovok. $tekst".replace(Regex("^[^\\p{L}]+"), "")
                ContextCompat.startForegroundService(
                    c,
                    intent.putExtra("golos_tekst", tekstZvonka).putExtra("zagolovok", zagolovok)
                )
            } catch (e: Exception) {
                // Starting a foreground service can throw; the error is logged and the
                // notification shown above stays.
                Sbor.oshibka(c, "privychka_zvonok", e)
            }
        } else if (!zvonok && !bezGolosa && !Stop.vkl(c) && Zvuk.rezhim(c) == "golos") {
            Govorun.skazat(c, golos ?: "$zagolovok. $tekst")
        }
    }

    /** Невыполненное дело без времени и с самым коротким текстом — для мягкого старта. */
    fun skemNachat(dela: List<Delo>): Delo? = dela.filter { !it.sdelano }
        .minByOrNull { (if (it.vremya == null) 0 else 1000) + it.tekst.length }

    /** Самое важное невыполненное: сначала важные, затем раньше всех по времени. */
    fun glavnoe(dela: List<Delo>): Delo? = dela.filter { !it.sdelano }
        .sortedWith(compareByDescending<Delo> { it.vazhnoe }.thenBy { it.vremya ?: "99:99" })
        .firstOrNull()

    /** 13:00: одно простое сейчас, если сегодня ещё ничего не сделано. */
    fun polden(c: Context) {
        val b = Baza(c)
        val sp = b.moiZaDni(LocalDate.now(), LocalDate.now())
        // The nudge is skipped when today has no tasks or at least one is already done.
        if (sp.isEmpty() || sp.any { it.sdelano }) return
        // Untimed tasks score their text length and timed ones get 1000 more, so a 20-character
        // untimed task (20) wins over a 3-character timed one (1003).
        val delo = skemNachat(sp) ?: return
        pokazat(c, -5, "Начнём с малого?",
            "«${delo.tekst}» — хватит и 5 минут. Остальное пойдёт легче.")
    }

    /** Воскресенье: итог недели — дела и привычки. */
    fun itogNedeli(c: Context) {
        val b = Baza(c)
        val segodnya = LocalDate.now()
        // The week is the seven days ending today, today included.
        val nach = segodnya.minusDays(6)
        val sp = b.moiZaDni(nach, segodnya)
        val sdelano = sp.count { it.sdelano }
        val privychkiItog = b.privychki().joinToString("; ") { pr ->
            val dni = b.otmetkiPrivychki(pr.id)
            // posle holds the days of the last seven that carry a mark; marks today and two days
            // ago give "X 2 из 7" for a daily habit, or "из razVNedelyu" otherwise.
            val (posle, _) = List(7) { segodnya.minusDays(it.toLong()) }.partition { dni.contains(it) }
            "${pr.nazvanie} ${posle.size} из ${if (pr.kazhdyyDen) 7 else pr.razVNedelyu}"
        }
        val sdelatOtstal = sp.count { !it.sdelano }
        val zagolovok = "Итог недели: сделано ${Slova.del(sdelano)}"
        val privychkiTekst = if (privychkiItog.isNotEmpty()) "Привычки: $privychkiItog. " else ""
        val perenos = if (sdelatOtstal > 0)
            "Не сделано: $sdelatOtstal — посмотрите, что взять на следующую неделю."
        else "Все дела недели сделаны. Отличная неделя!"
        // The rest-statistics text is added only when it is non-empty.
        val pokoy = OazisStat.tekstNedeli(c)
        pokazat(c, -7, zagolovok,
            privychkiTekst + perenos + (if (pokoy.isNotEmpty()) " 🌴 $pokoy" else ""))
    }

    /** Текст недельного итога для голосового показа (привычки тоже). */
    fun itogNedeliGolosom(c: Context, seg: LocalDate = LocalDate.now()): String {
        val b = Baza(c)
        // seg lets the summary be built for any end day; the window is seg-6 through seg.
        val nach = seg.minusDays(6)
        val sp = b.moiZaDni(nach, seg)
        val sdelano = sp.count { it.sdelano }
        val sdelatOtstal = sp.count { !it.sdelano }
        val privychkiItog = b.privychki().joinToString("; ") { pr ->
            val dni = b.otmetkiPrivychki(pr.id)
            val (posle, _) = List(7) { seg.minusDays(it.toLong()) }.partition { dni.contains(it) }
            "${pr.nazvanie} ${posle.size} из ${if (pr.kazhdyyDen) 7 else pr.razVNedelyu}"
        }
        // A week without tasks gets its own sentence instead of "0 из 0".
        val delaSroka = if (sp.isEmpty()) "За неделю дел не было."
        else "За неделю сделано ${Slova.del(sdelano)} из ${sp.size}."
        val privychkiTekst = if (privychkiItog.isNotEmpty()) " Привычки: $privychkiItog." else ""
        // The ending sentence is left out when the week had no tasks at all.
        val perenos = when {
            sdelatOtstal > 0 -> " Не сделано: $sdelatOtstal."
            sp.isNotEmpty() -> " Все дела сделаны!"
            else -> ""
        }
        val pokoy = OazisStat.tekstNedeli(c)
        return delaSroka + privychkiTekst + perenos + (if (pokoy.isNotEmpty()) " $pokoy" else "")
    }

    /** Сигнал привычки: и прогресс, и «зачем» в одном сообщении. */
    fun privychka(c: Context, id: Long, i: Int) {
        val b = Baza(c)
        // A deleted habit returns here without re-arming, so its repeat stops.
        val pr = b.privychki().firstOrNull { it.id == id } ?: return
        val dni = b.otmetkiPrivychki(id)
        // The reminder is shown only while the habit's norm is not met, but the next repeat is
        // armed either way.
        if (!SilaPrivychki.normaVypolnena(pr, dni)) {
            val procent = SilaPrivychki.procent(pr, dni)
            val zachem = pr.zachem.trim().takeIf { it.isNotEmpty() }
            val zachemTekst = zachem?.let { " Ради: $it." } ?: ""
            val segodnyaTekst = pr.progress()?.let { " Это $it." } ?: ""
            pokazat(
                c, 600000 + id.toInt(),
                "🌱 Пора: ${pr.chistoeNazvanie()}",
                "Сила привычки $procent % — ${SilaPrivychki.slovami(procent)}.$segodnyaTekst$zachemTekst",
                knopki = listOf(
                    "✓ Сделано" to signal(
                        c, PRIVYCHKA_SDELANO, 700000 + id.toInt(), id
                    )
                ),
                vkladka = "privychki", zvonok = true
            )
        }
        // Завтра — следующий повтор.
        val v = pr.vseNapominaniya().getOrNull(i) ?: return
        // The alarm fires at or after its time, so sleduyushchiy gives the same time tomorrow;
        // each index re-arms only its own slot.
        postavit(c, sleduyushchiy(LocalTime.parse(v)), signalPr(c, PRIVYCHKA, id, i))
    }

    fun propusk(c: Context, id: Long) {
        val b = Baza(c)
        val pr = b.privychki().firstOrNull { it.id == id } ?: return
        val dni = b.otmetkiPrivychki(id)
        val segodnya = LocalDate.now()
        val procent = SilaPrivychki.procent(pr, dni)
        val denCeli = pr.dneyCel
        // On the target day, once today is marked, a celebration is shown instead of the check and
        // the method returns after re-arming.
        if (denCeli != null && pr.denNomer(segodnya) == denCeli && dni.contains(segodnya)) {
            val t = MotivaciyaPrivychki.prazdnik(pr, procent)
            pokazat(c, 650000 + id.toInt(), t.first, t.second, zvonok = true)
            postavit(c, sleduyushchiy(pr.konecDnya()), signalPr(c, PRIVYCHKA_PROPUSK, id, 9))
            return
        }
        // Норма не выполнена: ежедневную напоминаем всегда, остальные — если сегодня не отмечены.
        if (!SilaPrivychki.normaVypolnena(pr, dni, segodnya) &&
            (pr.kazhdyyDen || !dni.contains(segodnya))) {
            // Missed days in a row are counted only for daily habits; others pass 0.
            val propuskov = if (pr.kazhdyyDen) SilaPrivychki.propuskovPodryad(pr, dni, segodnya) else 0
            val t = MotivaciyaPrivychki.tekst(pr, procent, propuskov, segodnya)
            pokazat(
                c, 650000 + id.toInt(), t.first, t.second,
                knopki = listOf(
                    "✓ Сделано" to signal(
                        c, PRIVYCHKA_SDELANO, 700000 + id.toInt(), id
                    )
                ),
                vkladka = "privychki", zvonok = true
            )
        }
        // Завтра — проверка снова.
        postavit(c, sleduyushchiy(pr.konecDnya()), signalPr(c, PRIVYCHKA_PROPUSK, id, 9))
    }

    /** Сколько дней подряд есть выполненное. */
    fun dneyPodryad(b: Baza, seg: LocalDate = LocalDate.now()): Int {
        // Dates with a done task are taken only from the last 400 days, which caps the streak.
        val s = b.dniSVypolnennym(seg.minusDays(400))
        var d = seg
        // If today has no done task, counting starts from yesterday: done yesterday and the day
        // before but not today gives 2.
        if (d !in s) d = d.minusDays(1) // сегодня может быть ещё не отмечено
        var n = 0
        while (d in s) { n++; d = d.minusDays(1) }
        return n
    }
}
