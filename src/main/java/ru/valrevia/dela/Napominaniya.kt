package ru.valrevia.dela

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Напоминания о делах: сигналы через AlarmManager и уведомления.
 */
object Napominaniya {

    private const val KANAL = "dela"
    // Канал без звука — для уведомлений после звонка.
    private const val KANAL_TIHO = "dela_tiho"
    // Канал со звуком будильника — для важных дел.
    private const val KANAL_VAZHNOE = "dela_vazhnoe"
    // Важное дело повторяется, пока raz < POVTOROV_VAZHNOGO, с паузой в PAUZA_VAZHNOGO_MIN минут.
    private const val POVTOROV_VAZHNOGO = 3
    private const val PAUZA_VAZHNOGO_MIN = 5L

    // Номера служебных сигналов и уведомлений
    private const val UTRO_NOMER = -1
    private const val TEST_NOMER = -2
    private const val POLNOCH_NOMER = -3
    private const val VECHER_NOMER = -4

    // Действия — какой сигнал пришёл
    const val DELO = "ru.valrevia.dela.DELO"
    const val SDELANO = "ru.valrevia.dela.SDELANO"
    const val OTLOZHIT = "ru.valrevia.dela.OTLOZHIT"
    const val OTLOZHIT10 = "ru.valrevia.dela.OTLOZHIT10"
    const val ZAMOLCHAT = "ru.valrevia.dela.ZAMOLCHAT"
    const val UTRO = "ru.valrevia.dela.UTRO"
    const val VECHER = "ru.valrevia.dela.VECHER"
    const val TEST = "ru.valrevia.dela.TEST"
    const val POLNOCH = "ru.valrevia.dela.POLNOCH"
    const val VERNUT = "ru.valrevia.dela.VERNUT"
    const val KHVOSTY = "ru.valrevia.dela.KHVOSTY"
    const val SLUH_VYKL = "ru.valrevia.dela.SLUH_VYKL"
    // Напоминание «за N минут до» — своё действие и свой uri, чтобы не путаться с основным.
    const val ZARANEE = "ru.valrevia.dela.ZARANEE"
    // Фоновая синхронизация: единственный такой сигнал, без дела внутри — номер фиксированный.
    const val SINHR_FON = "ru.valrevia.dela.SINHR_FON"
    private const val SINHR_FON_NOMER = -11
    // Через сколько минут после срока чужого дела срабатывает сигнал автору.
    const val DEDLAYN_ZAPAS_MIN = 2L
    const val DEDLAYN_AVTORU = "ru.valrevia.dela.DEDLAYN_AVTORU"

    /**
     * Once a channel exists, Android keeps its importance and sound as the user left them. Editing
     * these values changes nothing on installed devices.
     */
    fun kanal(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(KANAL, "Напоминания о делах", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Дела со временем и утренний список" }
        )
        // Канал со звуком будильника для важных дел.
        nm.createNotificationChannel(
            NotificationChannel(
                KANAL_VAZHNOE, "Важные дела (будильник)", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Звенит звуком будильника — громко даже в тихом режиме"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(true)
            }
        )
    }

    private fun budilnik(c: Context) = c.getSystemService(AlarmManager::class.java)!!

    /**
     * Android matches PendingIntents by request code, action, data and component, never by extras.
     * A signal with a different raz still replaces or cancels the same alarm, and
     * FLAG_UPDATE_CURRENT swaps in the new extras.
     */
    private fun signal(c: Context, deystvie: String, id: Long, raz: Int = 0): PendingIntent =
        PendingIntent.getBroadcast(
            c, id.toInt(),
            Intent(c, Budilnik::class.java).setAction(deystvie).putExtra("id", id).putExtra("raz", raz),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Сигнал для кнопки с данным действием. */
    fun knopka(c: Context, deystvie: String, id: Long) = signal(c, deystvie, id)

    /** Повторить сигнал важного дела через паузу, пока не исчерпаны повторы. */
    fun povtoritVazhnoe(c: Context, id: Long, raz: Int) {
        if (raz < POVTOROV_VAZHNOGO) {
            // Each repeat counts from now, not from the original time. With raz starting at 0, the
            // chain is 1, 2, 3 and then stops: three extra rings, 5 minutes apart.
            postavit(c, LocalDateTime.now().plusMinutes(PAUZA_VAZHNOGO_MIN),
                signal(c, DELO, id, raz + 1), kakBudilnik = true)
        }
    }

    /** Можно ли ставить точные сигналы. */
    fun tochnyeMozhno(c: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || budilnik(c).canScheduleExactAlarms()

    /**
     * The system default zone is read at conversion time, so a zone change after scheduling does
     * not move an existing alarm.
     */
    private fun ms(kogda: LocalDateTime): Long =
        kogda.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun postavit(
        c: Context, kogda: LocalDateTime, pi: PendingIntent, kakBudilnik: Boolean = false
    ) {
        // The alarm-clock form is used only when exact alarms are allowed. Otherwise the inexact
        // fallback may fire late in idle mode.
        when {
            kakBudilnik && tochnyeMozhno(c) ->
                budilnik(c).setAlarmClock(
                    AlarmManager.AlarmClockInfo(ms(kogda), otkrytPrilozhenie(c)), pi
                )
            tochnyeMozhno(c) ->
                budilnik(c).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms(kogda), pi)
            else ->
                budilnik(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms(kogda), pi)
        }
    }

    /** Когда дело должно звенеть — день + время; без времени — в час утренней сводки. */
    private fun moment(c: Context, d: Delo): LocalDateTime {
        // Unlike momentDedlayna, this throws on a malformed day.
        val data = LocalDate.parse(d.den)
        val vremya = d.vremya?.let { LocalTime.parse(it) }
            ?: LocalTime.of(Nastroyki.utroChas(c), Nastroyki.utroMin(c))
        return LocalDateTime.of(data, vremya)
    }

    /** Сигнал «за N» — со своим адресом (uri), чтобы Android не спутал его с делом. */
    private fun signalZa(c: Context, id: Long, za: Int): PendingIntent =
        PendingIntent.getBroadcast(
            c, id.toInt(),
            Intent(c, Budilnik::class.java).setAction(ZARANEE)
                .setData(Uri.parse("dela://za/$id/$za"))
                .putExtra("id", id).putExtra("za", za),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * The list is stored as "15,60". A missing key reads as "", which splits to one blank item
     * that toIntOrNull drops, giving an empty list.
     */
    private fun postavlennye(c: Context, id: Long): List<Int> =
        c.getSharedPreferences("dela_za", Context.MODE_PRIVATE)
            .getString(id.toString(), "")!!
            .split(",").mapNotNull { it.toIntOrNull() }

    private fun zapomnit(c: Context, id: Long, za: List<Int>) {
        c.getSharedPreferences("dela_za", Context.MODE_PRIVATE).edit().apply {
            // An empty list removes the key instead of storing "".
            if (za.isEmpty()) remove(id.toString()) else putString(id.toString(), za.joinToString(","))
        }.apply()
    }

    /** Снимает все «за N» дела — перед заменой или отменой. */
    private fun snyatZaranee(c: Context, id: Long) {
        // The first cancel clears the uri-less ZARANEE signal. The loop then clears each offset
        // recorded in prefs, because only the recorded list shows which uris were armed.
        budilnik(c).cancel(signal(c, ZARANEE, id))
        postavlennye(c, id).forEach { budilnik(c).cancel(signalZa(c, id, it)) }
        zapomnit(c, id, emptyList())
    }

    /** Сигнал автору о сроке чужого дела; uri — чтобы не спутать с другим сигналом. */
    private fun signalDedlayn(c: Context, id: Long): PendingIntent =
        PendingIntent.getBroadcast(
            c, id.toInt(),
            Intent(c, Budilnik::class.java).setAction(DEDLAYN_AVTORU)
                .setData(Uri.parse("dela://dedlayn/$id")).putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** День + время + запас — когда именно должен сработать сигнал, или null. */
    fun momentDedlayna(c: Context, d: Delo): LocalDateTime? {
        // The special day value means the task has no deadline, so no deadline signal is set.
        // dlyaDela treats the same value as "nothing to arm".
        if (d.den == Baza.KOGDA_NIBUD) return null
        // An unparsable day or time yields null instead of throwing, so callers just skip the
        // task.
        val data = runCatching { LocalDate.parse(d.den) }.getOrNull() ?: return null
        return if (d.vremya != null) {
            val chasy = runCatching { LocalTime.parse(d.vremya) }.getOrNull() ?: return null
            // With a time, the margin is added: 18:30 becomes 18:32. Without a time, the evening
            // hour is used at :00 with no margin.
            LocalDateTime.of(data, chasy).plusMinutes(DEDLAYN_ZAPAS_MIN)
        } else {
            // Время не назначено — срок наступает в вечерний час.
            LocalDateTime.of(data, LocalTime.of(Nastroyki.vecherChas(c), 0))
        }
    }

    /** Срок несделанного дела уже наступил. Без момента срока дело просроченным не считается. */
    fun dedlaynProshel(c: Context, d: Delo, seychas: LocalDateTime = LocalDateTime.now()): Boolean = !d.sdelano &&
        momentDedlayna(c, d)?.isAfter(seychas) == false

    private fun dedlaynPrefs(c: Context) =
        c.getSharedPreferences("dela_dedlayn", Context.MODE_PRIVATE)

    /**
     * The key prefers gid and falls back to "id_<id>". A task that gains a gid later gets a fresh
     * key and can be notified once more.
     */
    private fun klyuchDedlayna(b: Baza, id: Long) = b.gid(id) ?: "id_$id"

    /** Метка версии срока: по ней не оповещаем повторно об одном и том же сроке. */
    private fun metkaDedlayna(d: Delo): String = "${d.den}|${d.vremya ?: ""}"

    fun snyatDedlayn(c: Context, id: Long) =
        budilnik(c).cancel(signalDedlayn(c, id))

    /**
     * Ставит (или переставляет) сигнал о сроке дела, назначенного другому.
     * Срок впереди — ставится сигнал; срок прошёл менее суток назад — проверяется сразу.
     */
    fun postavitDedlayn(c: Context, d: Delo, seychas: LocalDateTime = LocalDateTime.now()) {
        // Cancelling first means a task that is done, or no longer assigned by me to someone else,
        // keeps no deadline alarm.
        snyatDedlayn(c, d.id)
        if (d.sdelano || !Prostranstvo.yaPostavilDrugomu(c, d)) return
        val moment = momentDedlayna(c, d) ?: return
        if (moment.isAfter(seychas)) {
            postavit(c, moment, signalDedlayn(c, d.id))
            return
        }
        // A deadline that passed within the last 24 hours is checked at once. Older ones are
        // dropped silently.
        if (moment.isAfter(seychas.minusHours(24))) proveritDedlayn(c, d.id, seychas)
    }

    /**
     * Проверяет срок одного дела: ещё впереди — ставит сигнал; прошёл — оповещает,
     * если по этой метке ещё не оповещали. Возвращает true, если оповещение отправлено.
     */
    fun proveritDedlayn(
        c: Context, id: Long,
        seychas: LocalDateTime = LocalDateTime.now(),
        chas: Int = seychas.hour
    ): Boolean {
        // The task is reloaded by id, so the check uses current data, not what was true when the
        // alarm was set.
        val baza = Baza(c)
        val d = baza.delo(id) ?: return false
        if (d.sdelano || !Prostranstvo.yaPostavilDrugomu(c, d)) return false
        val moment = momentDedlayna(c, d) ?: return false
        if (moment.isAfter(seychas)) {
            postavit(c, moment, signalDedlayn(c, d.id))
            return false
        }
        val klyuch = klyuchDedlayna(baza, d.id)
        val metka = metkaDedlayna(d)
        val prefs = dedlaynPrefs(c)
        if (prefs.getString(klyuch, null) == metka) return false   // по этой версии уже оповещали
        // The label is written before notifying, so any repeat call for the same label returns
        // false.
        prefs.edit().putString(klyuch, metka).apply()
        Prostranstvo.opovestitDedlayn(c, d, chas)
        return true
    }

    /**
     * Ставит все напоминания одного дела заново: сначала снимает всё старое,
     * потом ставит сам момент и каждое «за N», которое ещё впереди.
     */
    fun dlyaDela(c: Context, d: Delo) {
        budilnik(c).cancel(signal(c, DELO, d.id))
        snyatZaranee(c, d.id)
        snyatDedlayn(c, d.id)
        // A done or no-deadline task only gets its old signals cancelled.
        if (d.sdelano || d.den == Baza.KOGDA_NIBUD) return
        val seychas = LocalDateTime.now()
        if (Prostranstvo.etoMoyoDlyaBudilnika(c, d)) {
            // The main signal needs an explicit time. Offsets are still computed from moment,
            // which falls back to the morning time.
            if (d.vremya != null) {
                val glavnyy = moment(c, d)
                if (glavnyy.isAfter(seychas)) postavit(c, glavnyy, signal(c, DELO, d.id), d.vazhnoe)
            }
            val postavlennyeZa = mutableListOf<Int>()
            d.zaVse().forEach { za ->
                val kogda = moment(c, d).minusMinutes(za.toLong())
                if (!kogda.isAfter(seychas)) return@forEach   // момент уже прошёл
                postavit(c, kogda, signalZa(c, d.id, za))
                // Only offsets still ahead are recorded, so snyatZaranee later cancels exactly
                // what was armed.
                postavlennyeZa.add(za)
            }
            zapomnit(c, d.id, postavlennyeZa)
        }
        if (Prostranstvo.yaPostavilDrugomu(c, d)) postavitDedlayn(c, d, seychas)
    }

    fun snyat(c: Context, id: Long) {
        budilnik(c).cancel(signal(c, DELO, id))
        snyatZaranee(c, id)
        snyatDedlayn(c, id)
        // The notification id equals the one used in pokazatDelo.
        NotificationManagerCompat.from(c).cancel(id.toInt())
    }

    /**
     * Следующий сигнал фоновой синхронизации — или только снятие старого,
     * если у Prostranstvo нет id. Днём (7–22) чаще, ночью реже.
     */
    fun sinhrFon(c: Context) {
        // The number is fixed, so cancelling first leaves at most one pending sync alarm.
        val nomer = signal(c, SINHR_FON, SINHR_FON_NOMER.toLong())
        budilnik(c).cancel(nomer)
        if (Prostranstvo.id(c) == null) return
        val chas = LocalTime.now().hour
        // The range includes 22, so until 22:59 the interval is 3 minutes; after that it is 15.
        // This is inexact and may be delayed in idle mode.
        val minut = if (chas in 7..22) 3L else 15L
        budilnik(c).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, ms(LocalDateTime.now().plusMinutes(minut)), nomer
        )
    }

    /** Снимает фоновую синхронизацию. */
    fun otmenitSinhrFon(c: Context) = budilnik(c).cancel(signal(c, SINHR_FON, SINHR_FON_NOMER.toLong()))

    fun otlozhit(c: Context, id: Long, minut: Long) {
        // A snooze rings with raz 0 and never uses the alarm-clock form, even for important tasks.
        postavit(c, LocalDateTime.now().plusMinutes(minut), signal(c, DELO, id))
        NotificationManagerCompat.from(c).cancel(id.toInt())
    }

    /** Сигнал на ближайшую полночь (00:00:30). */
    private fun polnoch(c: Context) {
        // This is always tomorrow's date, so a call at 23:59 targets the coming midnight.
        val kogda = LocalDate.now().plusDays(1).atTime(0, 0, 30)
        postavit(c, kogda, signal(c, POLNOCH, POLNOCH_NOMER.toLong()))
    }

    /** Перепланирует вечерний сигнал (или снимает, если выключен). */
    fun vecher(c: Context) {
        val nomer = signal(c, VECHER, VECHER_NOMER.toLong())
        budilnik(c).cancel(nomer)
        if (!Nastroyki.vecherVkl(c)) return
        var kogda = LocalDate.now().atTime(Nastroyki.vecherChas(c), 0)
        // A time equal to or earlier than now moves to tomorrow.
        if (!kogda.isAfter(LocalDateTime.now())) kogda = kogda.plusDays(1)
        postavit(c, kogda, nomer)
    }

    /** Установлено ли приложение Оазис. */
    fun oazisUstanovlen(c: Context) =
        c.packageManager.getLaunchIntentForPackage(Podpis.OAZIS_PAKET) != null

    /** Запуск Оазиса, если он есть, иначе — его страница в сети. */
    fun oazis(c: Context): Intent {
        val zapusk = c.packageManager.getLaunchIntentForPackage(Podpis.OAZIS_PAKET)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (zapusk != null) return zapusk
        return Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://apps.example/oazis/"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Вечерний итог дня: сколько дел сделано и что осталось. */
    fun pokazatVecher(c: Context) {
        // Only today's own tasks count. With none, nothing is shown.
        val segodnyaDela = Baza(c).moiZaDni(LocalDate.now(), LocalDate.now())
        if (segodnyaDela.isEmpty() || !mozhnoPokazat(c)) return
        kanal(c)
        val sdelano = segodnyaDela.count { it.sdelano }
        val ostalos = segodnyaDela.filter { !it.sdelano }
        val stroka = OazisStat.strokaDnya(c)
        val poyasneniye = when {
            ostalos.isNotEmpty() -> "Не сделано: " + ostalos.joinToString(", ") { it.tekst }
            else -> "Всё сделано. Отдыхайте — телефон можно отложить."
        }
        // The big-text style, with the Oasis line, is set only when strokaDnya returns text.
        // Otherwise the plain content text shows.
        val nazhatie = NotificationCompat.Builder(c, KANAL)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("Итог дня: сделано $sdelano из ${segodnyaDela.size}" + if (ostalos.isEmpty()) " 🎉" else "")
            .setContentText(poyasneniye)
            .apply {
                if (stroka.isNotEmpty()) {
                    setStyle(NotificationCompat.BigTextStyle().bigText(
                        (if (ostalos.isNotEmpty()) "Не сделано: " +
                            ostalos.joinToString(", ") { it.tekst } else poyasneniye
                        ) + "\n🌴 " + stroka
                    ))
                }
            }
            .setContentIntent(otkrytPrilozhenie(c))
            .setAutoCancel(true)
        if (ostalos.isNotEmpty()) nazhatie.addAction(0, "Перенести на завтра", signal(c, KHVOSTY, VECHER_NOMER.toLong()))
        // Кнопка «Отдохнуть от телефона» — только если Оазис установлен.
        if (oazisUstanovlen(c)) {
            nazhatie.addAction(0, "🌴 Отдохнуть от телефона",
                PendingIntent.getActivity(c, 5, oazis(c),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        NotificationManagerCompat.from(c).notify(VECHER_NOMER, nazhatie.build())
    }

    /** Убирает вечерний итог. */
    fun skrytVecher(c: Context) =
        NotificationManagerCompat.from(c).cancel(VECHER_NOMER)

    /** Утренний сигнал; попутно ставит полночь и вечер. */
    fun utro(c: Context) {
        // Midnight and evening are re-armed before the morning switch is checked, so they are set
        // even with the morning summary off.
        polnoch(c)
        vecher(c)
        val nomer = signal(c, UTRO, UTRO_NOMER.toLong())
        budilnik(c).cancel(nomer)
        if (!Nastroyki.utroVkl(c)) return
        var kogda = LocalDate.now().atTime(Nastroyki.utroChas(c), Nastroyki.utroMin(c))
        if (!kogda.isAfter(LocalDateTime.now())) kogda = kogda.plusDays(1)
        postavit(c, kogda, nomer)
    }

    /** Тестовый сигнал — через минуту. */
    fun test(c: Context) {
        postavit(c, LocalDateTime.now().plusMinutes(1), signal(c, TEST, TEST_NOMER.toLong()))
    }

    /**
     * Расставляет все напоминания заново.
     * [sinhr] передаётся в обновление виджетов.
     */
    fun vse(c: Context, sinhr: Boolean = true) {
        val baza = Baza(c)
        // Overdue tasks are moved before the unfinished list is read, so their alarms use the new
        // day.
        if (Nastroyki.avtoperenos(c)) baza.perenestiProsrochennoe()
        // Сигналы чужих несделанных дел снимаются.
        baza.nesdelannyeChuzhieId().forEach { id ->
            budilnik(c).cancel(signal(c, DELO, id))
            snyatZaranee(c, id)
        }
        baza.nesdelannye().forEach { dlyaDela(c, it) }
        baza.postavlennyeMnojuDrugim().forEach { postavitDedlayn(c, it) }
        utro(c)
        Podtalkivanie.postavitVse(c)
        sinhrFon(c)
        Vidzhety.obnovit(c, sinhr)
    }

    /**
     * Before Android 13 posting needs no runtime permission.
     */
    fun mozhnoPokazat(c: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                c, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    /** Тап по уведомлению открывает «Дела». */
    private fun otkrytPrilozhenie(c: Context): PendingIntent = PendingIntent.getActivity(
        c, 0,
        Intent(c, GlavnayaActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun pokazatDelo(
        c: Context, d: Delo, zaranee: Boolean = false, raz: Int = 0, bezZvuka: Boolean = false,
        za: Int? = null
    ) {
        if (!mozhnoPokazat(c)) return
        kanal(c)
        // An advance reminder never gets the alarm channel, the ❗ mark or the repeat line.
        val vazhnoe = d.vazhnoe && !zaranee          // «за N» не звенит как важное
        val stroki = mutableListOf<String>()
        if (zaranee) {
            // Минуты показываются как дни или часы, если делятся нацело.
            val min = za ?: d.zaMinut ?: 0
            stroki += "Через ${podpisMinut(min)}" + (d.vremya?.let { " · в $it" } ?: "")
        } else {
            d.vremya?.let { stroki += it }
        }
        if (d.povtor != Povtor.NET) stroki += d.povtor.nazvanie
        if (vazhnoe && raz > 0) stroki += "напоминаю ещё раз"
        val tekst = stroki.joinToString(" · ")

        val nm = c.getSystemService(NotificationManager::class.java)!!
        // Re-creating an existing channel is a no-op for its settings, so calling this on every
        // notification is harmless.
        nm.createNotificationChannel(
            NotificationChannel(
                KANAL_TIHO, "Напоминания (после звонка)", NotificationManager.IMPORTANCE_DEFAULT
            ).apply { setSound(null, null) }
        )
        // Silent wins over important: a post-ring reminder never uses the alarm sound.
        val kanalKoda = when {
            !bezZvuka -> if (vazhnoe) KANAL_VAZHNOE else KANAL
            else -> KANAL_TIHO
        }
        val n = NotificationCompat.Builder(c, kanalKoda)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle((if (vazhnoe) "❗ " else "") + d.tekst)
            .setContentText(tekst)
            .setStyle(NotificationCompat.BigTextStyle().bigText(tekst + (d.zametka?.let { "\n$it" } ?: "")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (vazhnoe) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(otkrytPrilozhenie(c))
            .setAutoCancel(true)
            .addAction(0, "✓ Сделано", signal(c, SDELANO, d.id))
            .addAction(0, "10 мин", signal(c, OTLOZHIT10, d.id))
            .addAction(0, "Через час", signal(c, OTLOZHIT, d.id))
            .build()
        NotificationManagerCompat.from(c).notify(d.id.toInt(), n)
    }

    /** Минуты словами: дни или часы, если делятся нацело, иначе минуты. */
    private fun podpisMinut(m: Int): String = when {
        // 1440 gives one day, 120 gives two hours, and 90 stays "90 мин".
        m % 1440 == 0 -> Slova.dney(m / 1440)
        m % 60 == 0 -> Slova.chasov(m / 60)
        else -> "$m мин"
    }

    /**
     * Лягушка — с чего начать день: несделанное важное или перенесённое хотя бы дважды;
     * сначала важные, потом чаще переносимые.
     */
    fun lyagushka(dela: List<Delo>) =
        dela.filter { !it.sdelano && (it.vazhnoe || it.perenoseno >= 2) }
            .sortedWith(compareByDescending<Delo> { it.vazhnoe }.thenByDescending { it.perenoseno })
            .firstOrNull()

    fun pokazatUtro(c: Context) {
        val dela = Baza(c).naSegodnya()
        if (dela.isEmpty() || !mozhnoPokazat(c)) return
        kanal(c)
        val stil = NotificationCompat.InboxStyle()
        lyagushka(dela)?.let { stil.addLine("🐸 Сначала: ${it.tekst}") }
        // Only five tasks are listed, and the frog line is added on top of them. The collapsed
        // text still joins all tasks.
        dela.take(5).forEach { stil.addLine((it.vremya?.let { v -> "$v  " } ?: "") + it.tekst) }
        if (dela.size > 5) stil.setSummaryText("и ещё ${dela.size - 5}")

        val n = NotificationCompat.Builder(c, KANAL)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("На сегодня: ${Slova.del(dela.size)}")
            .setContentText(dela.joinToString(" · ") { it.tekst })
            .setStyle(stil)
            .setContentIntent(otkrytPrilozhenie(c))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(c).notify(UTRO_NOMER, n)
    }

    /** Проверочное уведомление; время успешной проверки запоминается. */
    fun pokazatTest(c: Context) {
        if (!mozhnoPokazat(c)) return
        kanal(c)
        NotificationManagerCompat.from(c).notify(
            TEST_NOMER,
            NotificationCompat.Builder(c, KANAL)
                .setSmallIcon(R.drawable.znachok_uvedomleniya)
                .setContentTitle("✅ Напоминания работают")
                .setContentText("Это проверка: телефон не глушит «Дела». Можно закрыть.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
        )
        // The time is stored only after the notification is posted. Without permission the method
        // returns before this.
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)
            .edit().putLong("test_ok", System.currentTimeMillis()).apply()
    }
}
