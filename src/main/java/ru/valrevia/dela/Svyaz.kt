package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Связь со своими приложениями («За рулём», «Попути», «Дела»): широковещательные
 * интенты между ними и общие проверки.
 */
object Svyaz {
    const val DELA = "ru.valrevia.dela"
    const val DELO = "ru.valrevia.dela.svyaz.DELO"
    const val PRIEMNIK = "ru.valrevia.dela.SvyazPriemnik"

    const val RAZRESHENIE = "ru.valrevia.dela.SVOI"
    const val POPUTI = "ru.valrevia.poputi"
    // Страница приложения «За рулём».
    const val ZARULEM_STRANICA = "https://site.example/oazis/zarulem/"

    // Просьба перепроверить слушатель уведомлений.
    const val UV_PROVERIT = "ru.valrevia.dela.svyaz.UV_PROVERIT"

    const val ZARULEM = "ru.valrevia.zarulem"

    // Сообщение о том, до какого времени старшее приложение держит микрофон.
    const val MIKROFON = "ru.valrevia.dela.svyaz.MIKROFON"
    private const val SLUSHATEL_POPUTI = "ru.valrevia.poputi/ru.valrevia.dela.SlushatelUvedomleniy"
    @Volatile
    private var budilZarulem = 0L
    const val DERZHAT_MS = 90_000L

    /**
     * Попросить «За рулём» перепроверить слушатель уведомлений — не чаще
     * раза в десять минут.
     */
    fun razbuditZarulem(c: Context) {
        val seychas = System.currentTimeMillis()
        if (seychas - budilZarulem < 10 * 60_000L) return
        budilZarulem = seychas
        try {
            c.sendBroadcast(
                Intent(UV_PROVERIT)
                    .setClassName(ZARULEM, PRIEMNIK)
            )
        } catch (_: Throwable) {
            // не дошло — не страшно
        }
    }

    /** Интент главного экрана этой сборки. */
    fun glavnyyEkran(c: Context): Intent =
        (c.packageManager.getLaunchIntentForPackage(c.packageName)
            ?: Intent(c, GlavnayaActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Мы — «За рулём». */
    fun zarulem(c: Context): Boolean = c.packageName == ZARULEM

    /** Мы — «Попути». */
    fun poputi(c: Context): Boolean = c.packageName == POPUTI

    /** Установлено ли приложение с таким пакетом. */
    private fun ustanovleno(c: Context, paket: String): Boolean =
        try { c.packageManager.getPackageInfo(paket, 0); true }
        catch (_: PackageManager.NameNotFoundException) { false }

    /** Установлены ли «Дела». */
    fun estDela(c: Context): Boolean = ustanovleno(c, DELA)

    /** Где пользователю проверить настройки. */
    fun gdeNastroit(c: Context): String = when {
        zarulem(c) -> "откройте «За рулём» и нажмите «Проверить настройки»"
        else -> "в приложении: Помощник, Режимы"
    }

    /** Мы — «Дела». */
    fun dela(c: Context): Boolean = c.packageName == DELA

    /** Включён ли слушатель уведомлений «Попути». */
    fun poputiChitaet(c: Context): Boolean {
        val vklyucheno = Settings.Secure.getString(c.contentResolver, "enabled_notification_listeners") ?: ""
        return vklyucheno.split(':').any {
            it == SLUSHATEL_POPUTI ||
            it == "ru.valrevia.poputi/.SlushatelUvedomleniy"
        }
    }

    /** Есть ли у «Попути» разрешение на приём СМС. */
    fun poputiSms(c: Context): Boolean = try {
        c.packageManager.checkPermission(
            android.Manifest.permission.RECEIVE_SMS, POPUTI
        ) == PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) { false }

    // Ответы PackageManager кэшируем на минуту.
    @Volatile
    private var poputiKesh: Pair<Long, Boolean>? = null

    /** Установлены ли «Попути» (когда мы — другое приложение). */
    fun estPoputi(c: Context): Boolean {
        if (poputi(c)) return false
        val seychas = System.currentTimeMillis()
        poputiKesh?.let { (mig, znach) -> if (seychas - mig < 60_000) return znach }
        val ust = ustanovleno(c, POPUTI)
        poputiKesh = seychas to ust
        return ust
    }

    /** Кэш ответа об установке «За рулём». */
    @Volatile
    private var zarulemKesh: Pair<Long, Boolean>? = null

    /**
     * Читать ли личные уведомления: в «За рулём» — всегда, в «Попути» — если
     * включено «всегда» или человек сейчас в машине.
     */
    fun chitatLichnye(c: Context): Boolean =
        zarulem(c) || (poputi(c) && (
            c.getSharedPreferences("poputi_zarulem", 0).getBoolean("vsegda", false) ||
            c.getSharedPreferences("poputi_moment", 0).getBoolean("v_mashine", false)))

    /** Включён ли слушатель уведомлений «За рулём». */
    fun zarulemChitaet(c: Context): Boolean {
        val vklyucheno = Settings.Secure.getString(c.contentResolver, "enabled_notification_listeners") ?: ""
        return vklyucheno.contains(ZARULEM)
    }

    /** Установлен ли «За рулём» (когда мы — другое приложение). */
    fun estZarulem(c: Context): Boolean {
        if (zarulem(c)) return false
        val seychas = System.currentTimeMillis()
        zarulemKesh?.let { (mig, znach) -> if (seychas - mig < 60_000) return znach }
        val ust = ustanovleno(c, ZARULEM)
        zarulemKesh = seychas to ust
        return ust
    }

    /** Собрать интент с задачей для «Дел». */
    fun deloVIntent(
        tekst: String, den: String, vremya: String?, povtor: Povtor, zaMinut: Int?,
        vazhnoe: Boolean, zametka: String?, zaSpisok: List<Int>?
    ): Intent = Intent(DELO)
        .setClassName(DELA, PRIEMNIK)
        .putExtra("tekst", tekst)
        .putExtra("den", den)
        .putExtra("vremya", vremya)
        .putExtra("povtor", povtor.kod)
        .putExtra("za_minut", zaMinut ?: -1)
        .putExtra("vazhnoe", vazhnoe)
        .putExtra("zametka", zametka)
        .putExtra("za_spisok", zaSpisok?.joinToString(",") ?: "")

    /**
     * Отправить задачу в «Дела». Возвращает false, если «Дела» не установлены.
     */
    fun peredatDelo(c: Context, i: Intent): Boolean {
        if (!estDela(c)) {
            Sbor.sobytie(c, "svyaz_net_del", "")
            Govorun.skazat(c,
                "Задачи записывает приложение «Дела». Поставьте его — " +
                "и я буду передавать задачи туда.")
            return false
        }
        c.sendBroadcast(i)
        // В журнал — только событие, без текста задачи.
        Sbor.sobytie(c, "svyaz_delo", "")
        return true
    }

    const val PRODLEVAT_MS = 30_000L

    // Свои приложения по старшинству: первое — старшее.
    private val STARSHINSTVO = listOf(ZARULEM, POPUTI, DELA)

    @Volatile
    private var poslednee = 0L

    /**
     * Сообщить младшим приложениям, что мы держим микрофон (или отпустили его).
     * Самое младшее и чужие пакеты ничего не рассылают.
     *
     * `poslednee` — время последней рассылки «держу»: повтор не чаще раза в
     * PRODLEVAT_MS, «отпустил» — только если держали.
     */
    fun derzhuMikrofon(c: Context, derzhu: Boolean = true) {
        val moy = STARSHINSTVO.indexOf(c.packageName).let { if (it < 0) STARSHINSTVO.lastIndex else it }
        if (moy == STARSHINSTVO.lastIndex) return // младшему некому сообщать
        val seychas = System.currentTimeMillis()
        // «держу» — не чаще раза в PRODLEVAT_MS;
        // «отпустил» — только если перед этим держали
        if (derzhu && seychas - poslednee < PRODLEVAT_MS) return
        if (!derzhu && poslednee == 0L) return
        poslednee = if (derzhu) seychas else 0
        STARSHINSTVO.drop(moy + 1).forEach { sosed ->
            if (ustanovleno(c, sosed)) {
                c.sendBroadcast(
                    Intent(MIKROFON)
                        .setClassName(sosed, PRIEMNIK)
                        // «do» — до какого времени держу (0 — не держу)
                        .putExtra("do", if (derzhu) seychas + DERZHAT_MS else 0L)
                        .putExtra("kto", c.packageName)
                )
            }
        }
    }

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /**
     * Держит ли сейчас микрофон кто-то из старших приложений.
     */
    fun mikrofonUZarulem(c: Context, seychas: Long = System.currentTimeMillis()): Boolean {
        val moy = STARSHINSTVO.indexOf(c.packageName).let { if (it < 0) STARSHINSTVO.lastIndex else it }
        return STARSHINSTVO.take(moy).any { sosed ->
            seychas < prefs(c).getLong(
                if (sosed == ZARULEM) "zarulem_mikrofon_do" else "mikrofon_do_$sosed", 0)
        }
    }

    /** Запомнить, до какого времени старшее приложение держит микрофон.
     *  «kto» — чей микрофон; без него считаем, что это «За рулём». */
    fun zapisatMikrofonDo(c: Context, doo: Long, kto: String? = null) {
        // срок не дальше DERZHAT_MS от текущего момента
        val klyuch = if (kto == null || kto == ZARULEM) "zarulem_mikrofon_do"
                     else "mikrofon_do_$kto"
        prefs(c).edit()
            .putLong(klyuch, doo.coerceAtMost(System.currentTimeMillis() + DERZHAT_MS))
            .apply()
    }
}
