package ru.valrevia.dela

import android.content.Context
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object Komandy {

    /** Последнее исполненное действие — чтобы "отмени" могла его вернуть. */
    private var otkat: (() -> String)? = null

    /**
     * This object keeps state between calls; otkat is a single slot, so only the most recent
     * action can be undone.
     */
    @Volatile var posledneeId: Long? = null

    /** Подменённое «сегодня» для проверок. null = настоящая дата. */
    @Volatile var testSegodnya: LocalDate? = null

    /** Id дел только что записанного списка. */
    @Volatile var posledniySpisok: List<Long> = emptyList()

    private val RU = Locale("ru")

    // ============ ПРИВЫЧКИ ============

    private fun otvetPrivychki(
        baza: Baza, name: String, pingOverride: Int, vid: String,
        context: Context, imyaTvoret: String,
    ): Otvet {
        val id = baza.dobavitPrivychku(name, pingOverride, vid, 0xFF43A047)
        Podtalkivanie.postavitVse(context)
        otkat = {
            baza.arkhivPrivychki(id)
            Podtalkivanie.snyatPrivychku(context, id)
            "Убрала привычку «$name»."
        }
        val podpis = Profil.ty("Отмечай", "Отмечайте")
        val zov = Pomoshchnik.vyzov
        val rod = if (Profil.pol == "zh") "сделала" else "сделал"
        val tvorit = name.lowercase()
        return Otvet(
            "Завела привычку «$name», $imyaTvoret. $podpis: «$zov, $rod $tvorit».", true
        )
    }

    private fun otmetitPrivychkuOtvet(
        baza: Baza, p: Privychka, den: LocalDate?,
    ): Otvet {
        // den must be non-null here; a null throws before anything is marked.
        baza.otmetitPrivychku(p.id, den!!)
        otkat = {
            baza.pereklyuchitPrivychku(p.id, den)
            "Сняла отметку с «${p.nazvanie}»."
        }
        // Computed after the mark is stored, so the percentage already counts this day.
        val deviz = "Сила привычки ${SilaPrivychki.procent(
            p, baza.otmetkiPrivychki(p.id), den
        )} процентов."
        return Otvet("Отметила «${p.nazvanie}». $deviz", true)
    }

    // ============ БУДИЛЬНИК ============

    private fun otvetBudilnika(
        baza: Baza,
        vremya: String?,
        data: LocalDate,
        context: Context,
    ): Otvet {
        // An alarm is stored as an ordinary non-repeating item with fixed text.
        val id = baza.dobavit("⏰ Будильник", data.toString(), vremya, Povtor.NET, null, true)
        baza.delo(id)?.let { Napominaniya.dlyaDela(context, it) }
        otkat = {
            baza.udalit(id)
            Napominaniya.snyat(context, id)
            "Будильник убрала."
        }
        return Otvet("Разбужу ${kogdaSlovami(data, vremya)}.", true, listOf(id))
    }

    // ============ ПРАВКА ДЕЛ ============

    /** План правки дела; откат возвращает дело к прежнему виду. */
    private fun izmenenie(
        baza: Baza, context: Context, delo: Delo, vopros: String, gotovo: String,
        ostorozhno: Boolean = false, pravka: (Delo) -> Unit,
    ): Plan = Plan(vopros, deystvie = {
        pravka(delo)
        baza.delo(delo.id)?.let { Napominaniya.dlyaDela(context, it) }
        otkat = {
            baza.izmenit(delo.id, delo.tekst, delo.den, delo.vremya, delo.povtor, delo.zaMinut, delo.vazhnoe)
            if (delo.sdelano) baza.sdelano(delo.id) else baza.vernut(delo.id)
            baza.delo(delo.id)?.let { Napominaniya.dlyaDela(context, it) }
            "Вернула «${delo.tekst}» как было."
        }
        Otvet(gotovo, true)
    }, ostorozhno = ostorozhno)

    /** Добавляет напоминания за указанные минуты; без времени дело ставится на утренний час. */
    private fun dobavitNapominaniya(baza: Baza, context: Context, minuty: List<Int>, delo: Delo) {
        // minuty must not be empty, since max() throws on an empty list. The largest lead becomes
        // zaMinut and the old and new leads are merged without repeats: existing [15] plus [60,
        // 15] gives zaMinut 60 and zaSpisok [15, 60].
        baza.izmenit(
            delo.id, delo.tekst, delo.den,
            delo.vremya ?: String.format("%02d:00", Nastroyki.utroChas(context)),
            delo.povtor, minuty.max(), delo.vazhnoe,
            zaSpisok = (delo.zaVse() + minuty).distinct(),
        )
    }

    private fun perenestiNaDen(baza: Baza, den: LocalDate, delo: Delo) {
        baza.perenesti(delo.id, den.toString())
    }

    private fun izmenitDenIVremya(baza: Baza, d: Zapis.D, vremya: String?, delo: Delo) {
        baza.izmenit(delo.id, delo.tekst, d.den.toString(), vremya, delo.povtor, delo.zaMinut, delo.vazhnoe)
    }

    private fun udalitDelo(context: Context, delo: Delo, baza: Baza): Otvet {
        // The reminder is cancelled before the row is deleted, while the id still refers to this
        // item.
        Napominaniya.snyat(context, delo.id)
        baza.udalit(delo.id)
        // Необязательный модуль: если его нет в сборке, ошибка просто глотается.
        runCatching {
            // The method is invoked with a null receiver, so it is expected to be static; any
            // lookup or call failure is swallowed.
            Class.forName("ru.valrevia.dela.PpZapusk")
                .getMethod("deloUdaleno", Context::class.java, Long::class.javaPrimitiveType)
                .invoke(null, context, delo.id)
        }
        otkat = {
            val novoeId = baza.dobavit(delo.tekst, delo.den, delo.vremya, delo.povtor, delo.zaMinut, delo.vazhnoe)
            baza.delo(novoeId)?.let { Napominaniya.dlyaDela(context, it) }
            // Восстановленное дело получает новый id — подменяем его в последнем списке.
            posledniySpisok = posledniySpisok.map { if (it == delo.id) novoeId else it }
            "Вернула «${delo.tekst}»."
        }
        return Otvet("Удалила «${imya(delo)}». Скажите «отмени», если зря.", true)
    }

    // ============ НОВОЕ ДЕЛО ============

    fun novoeDelo(c: Context, b: Baza, tekst: String, seychas: LocalDateTime, komu: Prostranstvo.Komu): Plan {
        // Only Zapis.D results count; any other kinds are dropped here.
        val zapisi = Razbor.razobrat(tekst, seychas).filterIsInstance<Zapis.D>()
        if (zapisi.isEmpty()) {
            return Plan("Не поняла. Скажите, например: завтра в десять позвонить в банк.", true)
        }
        val s = zapisi.joinToString("; ") { z ->
            val builder = StringBuilder()
            builder.append(z.tekst)
            builder.append(", ")
            builder.append(kogdaSlovami(z.den, z.vremya))
            if (z.povtor != Povtor.NET) {
                builder.append(", " + z.povtor.nazvanie)
            }
            z.zaMinut?.let { builder.append(", напомню " + zaSlovami(it)) }
            builder.toString()
        }
        return Plan(s, deystvie = {
            val ids = zapisi.map { d ->
                val id = b.dobavit(
                    d.tekst, d.den.toString(), d.vremya, d.povtor, d.zaMinut, false, null,
                    d.zaSpisok.ifEmpty { listOfNotNull(d.zaMinut) },
                    dlya = komu.dlya, vidimost = komu.vidimost,
                )
                // The reminder is scheduled from the stored row, which is read back after the
                // insert.
                b.delo(id)?.let { Napominaniya.dlyaDela(c, it) }
                id
            }
            posledneeId = ids.lastOrNull()
            otkat = {
                for (id in ids) {
                    b.udalit(id)
                    Napominaniya.snyat(c, id)
                }
                "Убрала только что записанное."
            }
            val dlya = komu.dlyaKogo?.let { " для $it" }
                ?: if (komu.vidimost == "obshchee") " для всех" else ""
            Otvet("Записала$dlya: $s.", true, ids)
        }, chernovik = zapisi.singleOrNull())
    }

    // ============ СЛОВАМИ ============

    fun vremyaSlovami(vr: String): String {
        val t = LocalTime.parse(vr)
        // Converts to a 12-hour reading with a part of day, e.g. 09:00 gives "9 утра", 13:05 gives
        // "час 05 дня", 17:00 gives "5 вечера".
        val (chas, chast) = when (t.hour) {
            in 0..4 -> (if (t.hour != 0) t.hour else 12) to "ночи"
            in 5..11 -> t.hour to "утра"
            12 -> 12 to "дня"
            in 13..16 -> t.hour - 12 to "дня"
            else -> t.hour - 12 to "вечера"
        }
        // Checked after the hour mapping because hour 0 has already become 12 "ночи"; only exactly
        // 00:00 reads as "полночь", while 00:30 gives "12 30 ночи".
        if (t.hour == 0 && t.minute == 0) return "полночь"
        val chasSlovom = if (chas == 1) "час" else chas.toString()
        if (t.minute == 0) return "$chasSlovom $chast"
        // The hour word is put into the pattern before formatting, so only the minutes are padded:
        // 09:05 gives "9 05 утра".
        return String.format("$chasSlovom %02d $chast", t.minute)
    }

    fun kogdaSlovami(den: LocalDate, vremya: String?): String {
        var s = den.format(DateTimeFormatter.ofPattern("d MMMM", RU))
        val segodnya = testSegodnya ?: LocalDate.now()
        val podpis = podpisDnya(den, segodnya).lowercase()
        // Only these three labels are prefixed. Other labels from podpisDnya leave just the date,
        // e.g. "5 марта".
        if (podpis in listOf("сегодня", "завтра", "послезавтра")) {
            s = "$podpis, $s"
        }
        val v = vremya?.let { " в " + vremyaSlovami(it) } ?: ""
        return s + v
    }

    fun zaSlovami(m: Int): String {
        // Days are tested before hours, so 1440 reads "за день" rather than 24 hours and 2880
        // reads as two days; 90 falls through to "за 90 минут". Zero takes the day branch.
        if (m % 1440 == 0) {
            val dni = Slova.dney(m / 1440)
            // Replacing "1 день" gives "за день" instead of "за 1 день"; the hour branch does the
            // same with "час".
            return "за " + if (m / 1440 == 1) dni.replace("1 день", "день") else dni
        }
        if (m % 60 == 0) {
            val chasy = Slova.chasov(m / 60)
            return "за " + if (m / 60 == 1) chasy.replace("1 час", "час") else chasy
        }
        return "за $m минут"
    }

    fun chernovikSlovami(z: Zapis.D): String {
        val builder = StringBuilder()
        builder.append(z.tekst)
        builder.append(", ")
        builder.append(kogdaSlovami(z.den, z.vremya))
        if (z.povtor != Povtor.NET) {
            builder.append(", " + z.povtor.nazvanie)
        }
        // Uses the same fallback to the single zaMinut as when the item is stored.
        val za = z.zaSpisok.ifEmpty { listOfNotNull(z.zaMinut) }
        if (za.isNotEmpty()) {
            builder.append(", напомню " + za.joinToString(", ") { zaSlovami(it) })
        }
        if (z.zametka.isNotBlank()) {
            builder.append(", пояснение " + z.zametka)
        }
        return builder.toString()
    }
}
