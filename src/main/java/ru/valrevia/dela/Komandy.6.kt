package ru.valrevia.dela

import android.content.Context
import java.time.LocalDateTime
import java.time.LocalTime

object Komandy {

    /**
     * Volatile because it is read and written from more than one thread.
     */
    @Volatile var lichnyyRazgovor: Boolean = false

    // Отмена последнего действия (для «верни»).
    private var otkat: (() -> String)? = null

    @Volatile private var posledneeKomu: Prostranstvo.Komu? = null

    @Volatile private var poslednyayaRazdel: String? = null

    // Сообщение, для которого ждём текст, и время, когда его спросили.
    @Volatile private var zhdemTekst: Pair<Pisma.Zapros, Long>? = null

    /**
     * Repeated by POVTORI. While empty, that command replies that nothing has been said yet.
     */
    @Volatile var posledneeSkazannoe: String = ""

    /**
     * Group 2 is the task, group 3 the "за …" offset.
     */
    private val ZARANEE = Regex("^напомни\\s+(про|о|об|насчет)\\s+(.+?)\\s+(за\\s+.+)$")
    /**
     * Group 3 holds the duration, with an optional "на".
     */
    private val TAYMER = Regex("^(таймер|засеки|поставь таймер)\\s+(на\\s+)?(.+)$")
    /**
     * Trailing words after the thanks are allowed.
     */
    private val SPASIBO = Regex("^(спасибо|благодарю|молодец|умница)(.*)$")

    fun ponyat(c: Context, fraza: String, seychas: LocalDateTime): Plan? {
        // Изменение найденного дела: план с подтверждением, действие над делом и ответ.
        fun izmenenie(baza: Baza, c: Context, delo: Delo, vopros: String, gotovo: String,
                      srazu: Boolean = false, deystvie: (Delo) -> Unit): Plan =
            Plan(vopros, komanda = {
                deystvie(delo)
                baza.delo(delo.id)?.let { if (!it.sdelano) Napominaniya.dlyaDela(c, it) }
                Otvet(gotovo, true)
            }, chitatVsluhSrazu = srazu)

        val baza = Baza.Kogda(c)
        val s = podgotovit(fraza)
        val date = seychas.toLocalDate()
        // A blank phrase gives no plan.
        if (s.isBlank()) return null
        poslednyayaRazdel = null

        // Turning the voice back on is checked before every other handler, so none of them can
        // intercept it.
        if (Stop.etoVklyuchitGolos(s)) return Plan("Включить голос", komanda = { Stop.snyat(c); Otvet("Голос включён. Снова буду говорить об оповещениях.", true)
        }, chitatVsluhSrazu = true)

        // Add-on handlers run before the built-in ones. The first non-null plan wins, and the same
        // holds for every rule below.
        dopKomandy?.ponyat(c, s, seychas)?.let { return it }
        KomandyDop.ponyat(c, baza, s, seychas)?.let { return it }
        vDela(c, s)?.let { return it }

        if (SMENA_START.matches(s)) return Plan("Начать смену", komanda = {
            Otvet(SvobodnyyGrafik.nachat(c, baza), true)
        }, chitatVsluhSrazu = true)
        if (SMENA_STOP.matches(s)) return Plan("Закончить смену", komanda = {
            Otvet(SvobodnyyGrafik.zakonchit(c, baza), true)
        }, chitatVsluhSrazu = true)
        if (SMENA_PAUZA.matches(s)) return Plan("Перерыв", komanda = {
            Otvet(SvobodnyyGrafik.pereryv(baza), true)
        }, chitatVsluhSrazu = true)
        // "Дальше" means continuing a shift only while one is running. Otherwise it falls through
        // to DALSHE further down.
        if (SMENA_DALSHE.matches(s) && tekushchayaSmena(baza) != null) return Plan("Продолжить", komanda = {
            Otvet(SvobodnyyGrafik.prodolzhit(baza), true)
        }, chitatVsluhSrazu = true)
        SMENA_SKOLKO.matchEntire(s)?.let { m ->
            return Plan(SvobodnyyGrafik.skolko(c, baza, m.groupValues[2], date), true)
        }

        RABOTA_NOVAYA.matchEntire(s)?.let { m ->
            val zadacha = m.groupValues[2].trim().replaceFirstChar { it.uppercase() }
            return Plan("Задача по работе: «$zadacha»", komanda = {
                Rabota.dobavit(c, baza, zadacha)
                Otvet("Записала задачу по работе: $zadacha.", true)
            }, chitatVsluhSrazu = true)
        }
        if (RABOTA_KAK.matches(s)) {
            lichnyyRazgovor = true
            return Plan(Rabota.svodka(c, baza), true)
        }
        if (ZASELENIE.matches(s)) {
            lichnyyRazgovor = true
            // Without a linked Master account, this only tells the user how to connect it.
            if (!Master.svyazan(c)) return Plan("Заселяемость берётся из «Клинера»: подключите его во вкладке «Работа и график».", true)
            return Plan("Обновляю заселяемость", komanda = {
                Otvet(Master.obnovit(c) ?: Master.svodka(c, true))
            }, chitatVsluhSrazu = true)
        }

        poslednyayaRazdel = null
        Razdely.ponyat(c, baza, s, podgotovit(fraza, true), seychas)?.let { return it }

        // Ответ с текстом сообщения: принимаем его 90 секунд, если это не новая команда.
        zhdemTekst?.let { (zapros, t) ->
            zhdemTekst = null; lichnyyRazgovor = true
            // The pending request is cleared whether it is used or not. A reply after 90 s, or one
            // that is itself a command, drops the message and goes on as a normal phrase.
            if (System.currentTimeMillis() - t < 90_000 && !etoKomanda(fraza)) {
                // The raw phrase is used, not the prepared one, so the message keeps its original
                // wording minus the addressing.
                return planOtpravki(c, zapros, Pomoshchnik.ubratObrashchenie(fraza.trim()).trim())
            }
        }

        Pisma.razobrat(s)?.let { zapros ->
            lichnyyRazgovor = true
            // With no recipient, the reply asks for one and gives an example.
            if (zapros.komu.isBlank()) return Plan("Кому написать ${zapros.kuda.nazvanie}? " +
                "Скажите, например: отправь сообщение Карине ${zapros.kuda.nazvanie}.", true)
            if (zapros.tekst.isBlank()) {
                // The timestamp starts the 90-second window in which the next phrase is taken as
                // the message text.
                zhdemTekst = zapros to System.currentTimeMillis()
                return Plan("Что написать ${zapros.kuda.nazvanie}?", true)
            }
            return planOtpravki(c, zapros, zapros.tekst)
        }

        if (VERNI.matches(s)) return Plan("Отменить последнее действие", komanda = { Otvet(vernut(), true) }, chitatVsluhSrazu = true)

        if (POVTORI.matches(s)) return Plan(posledneeSkazannoe.ifEmpty { "Я ещё ничего не говорила." }, true)
        // The driving-context help must be checked before the general help, because both match
        // POMOSH.
        if (POMOSH.matches(s) && Svyaz.zarulem(c)) return Plan("Умею так. Режимы: «режим водителя», «режим такси», " +
            "«режим встреча», выключить — «выключи режим». В режиме читаю входящие из MAX, Телеграма, ВК, Ватсапа и СМС: " +
            "спрошу «Прочитать?», потом «Ответить?». Написать: «напиши в телеграм Карине, что задержусь». " +
            "Ещё: громче, тише, который час, голосовой режим. Задачу передам в «Дела»: «запиши задачу» и что сделать. " +
            "Весь список — в приложении, кнопка «Что можно сказать».", true)
        if (POMOSH.matches(s)) return Plan(
            "Можно сказать: что на сегодня; что дальше; поставь задачу; отметь вторую; удали вторую; " +
            "перенеси вторую на завтра; измени время у второй; напомни про вторую за час; отмени. " +
            "Весь список — в приложении: на экране «${Ukho.nazvanie(c)}» кнопка «Что можно сказать».", true)
        if (SPASIBO.matches(s)) return Plan("Пожалуйста!", true)
        if (ZAMOLCHI.matches(s)) return Plan("Выключаю прослушивание. Включить снова — в настройках приложения.",
            komanda = {
                Sluh.zapisat(c, "vykl")
                Otvet("Выключила. Включить — в настройках приложения «${Ukho.nazvanie(c)}».")
        }, chitatVsluhSrazu = true)

        // In the driving context, mode and voice commands are redirected. This must come before
        // the GOLOS and REZHIM handlers below.
        if (Svyaz.estZarulem(c) && (GOLOS_VYKL.matches(s) || GOLOS_VKL.matches(s) || REZHIM_VYKL.matches(s)
                || REZHIM_KAKOY.matches(s) || YA_ZA_RULEM.matches(s) || REZHIM.matches(s)))
            return Plan("Режимы и чтение сообщений теперь в приложении «За рулём» — откройте его или позовите его помощника.", true)

        // Saying the user's code word also turns voice mode off.
        if (GOLOS_VYKL.matches(s) || Rezhimy.etoKodovoe(c, s)) return Plan("Выключить голосовой режим", komanda = {
            val golosovoy = Rezhimy.golosovoy(c)
            Rezhimy.zapisatGolosovoy(c, false)
            Otvet(if (golosovoy) "Голосовой режим выключен." else "Голосовой режим и так выключен.")
        }, chitatVsluhSrazu = true)
        if (GOLOS_VKL.matches(s)) return Plan("Голосовой режим", komanda = {
            Rezhimy.zapisatGolosovoy(c, true)
            Otvet("Голосовой режим включён: сообщения от людей читаю сразу и сразу слушаю ответ. " +
                "Выключить — скажите «${Rezhimy.kodovoe(c)}»." + (if (!Rezhimy.dostupKUvedomleniyam(c))
                " Но сначала разрешите читать сообщения: ${Svyaz.gdeNastroit(c)}." else ""))
        }, chitatVsluhSrazu = true)
        REZHIM_VYKL.matchEntire(s)?.let { m ->
            return Plan("Выключить режим", komanda = { Otvet(vyklyuchitRezhim(c, m)) }, chitatVsluhSrazu = true)
        }
        if (REZHIM_KAKOY.matches(s)) {
            val sejchas = Rezhimy.aktivnyy(c)?.let { "Сейчас режим «${it.nazvanie}». " } ?: "Сейчас обычный режим. "
            return Plan(sejchas + "Есть: " + Rezhimy.spisok(c).joinToString(", ") { it.nazvanie } + ".", true)
        }
        // If no mode has id "za_rulem", rezhim stays null and the phrase goes on to the REZHIM
        // checks.
        val rezhim = if (YA_ZA_RULEM.matches(s)) Rezhimy.spisok(c).firstOrNull { it.id == "za_rulem" }
            else REZHIM.matchEntire(s)?.let { Rezhimy.nayti(c, it.groupValues[2]) }
        if (rezhim != null) return Plan("Режим «${rezhim.nazvanie}»", komanda = { Rezhimy.vklyuchit(c, rezhim)
            Otvet(Rezhimy.opisanie(c, rezhim))
        }, chitatVsluhSrazu = true)
        REZHIM.matchEntire(s)?.let { m ->
            if (m.groupValues[2].split(" ").size <= 3) {
                val v = m.groupValues[2]
                val est = Rezhimy.spisok(c).joinToString(", ") { it.nazvanie }
                val iskat = if (Svyaz.zarulem(c)) "«За рулём», раздел «Режимы»." else "Помощник, Режимы."
                return Plan("Не знаю режима «$v». Есть: $est. Свой режим можно добавить в приложении: $iskat", true)
            }
        }

        NOVOE_IMYA.matchEntire(s)?.let { m ->
            val imya = m.groupValues[3].replaceFirstChar { it.uppercase() }
            return Plan("Теперь меня зовут «$imya»", komanda = {
                val tot = Pomoshchnik.zapisatIzRazgovora(c, imya)
                Otvet(tot?.let { "Хорошо, теперь меня зовут $it. Зовите: $it." } ?: "Не получилось сменить имя.")
            })
        }

        if (FOKUS_STOP.matchEntire(s) != null) return Plan("Выключить фокус", komanda = {
            MostDannye.konchitFokus(c)
            Otvet("Фокус закончен. ${Profil.ty("Ты молодец", "Вы молодец")}!")
        }, chitatVsluhSrazu = true)
        FOKUS.matchEntire(s)?.let { m ->
            val minuty = when {
                m.groupValues[5].isNotEmpty() -> m.groupValues[5].toInt()
                m.groupValues[6].isNotEmpty() -> m.groupValues[6].toInt() * 60
                m.groupValues[4].contains("полчаса") -> 30
                m.groupValues[4].contains("полтора") -> 90
                m.groupValues[4].contains("два часа") -> 2 * 60
                else -> 60
            }.coerceIn(5, 240)
            val zadacha = m.groupValues[7].trim().removePrefix("на ").trim()
            return Plan("Час фокуса: $minuty минут", komanda = {
                MostDannye.nachatFokus(c, minuty, zadacha, seychas)
                Otvet("Фокус на ${Slova.minut(minuty)}." + if (Podpis.oazisNastoyashchiy(c))
                    " Ленты закрыты до ${seychas.plusMinutes(minuty.toLong()).toLocalTime().withSecond(0).withNano(0)}."
                    else " Чтобы ленты правда закрылись, поставьте Оазис.")
            }, chitatVsluhSrazu = true)
        }

        if (NEDELYA.matchEntire(s) != null)
            return Plan(Podtalkivanie.itogNedeliGolosom(c, date), true)
        DEN_ITOG.matchEntire(s)?.let {
            val dela = baza.zaDni(date, date)
            val sdelano = dela.count { it.sdelano }
            val itog = if (dela.isEmpty()) "Сегодня дел не было." else
                "Сегодня сделано $sdelano из ${dela.size}."
            return Plan(itog + OazisStat.strokaDnya(c).let { if (it.isEmpty()) "" else " $it" }, true)
        }

        // Чужие дела читаем только с разрешения их владельца.
        Prostranstvo.chiyVopros(c, s)?.let { (u, vstal) ->
            if (u.id !in Prostranstvo.mneRazreshili(c))
                // The feminine ending "а" is added when the name ends in "а" or "я".
                return Plan("${u.imya} не открыл${if (u.imya.endsWith("а") || u.imya.endsWith("я")) "а" else ""} " +
                    "вам свои дела.", true)
            val r = Prostranstvo.rod(u.imya)
            val dela = spisok(baza, " $vstal ", date, u.id).replaceFirstChar { it.lowercase() }
            return Plan("У $r: $dela", true)
        }

        // The recipient parse is kept in posledneeKomu. Pokupki gets both the prepared text and
        // the text from podgotovit(fraza, true).
        val komu = Prostranstvo.razobratKomu(c, s).also { posledneeKomu = it }
        Pokupki.ponyat(c, baza, komu.tekst, Prostranstvo.razobratKomu(c, podgotovit(fraza, true)).tekst, komu)?.let { return it }

        if (DALSHE.matchEntire(s) != null) return Plan(dalshe(baza, seychas), true)

        val voprosniy = VOPROS.containsMatchIn(s)
        // Questions about habits are answered here unless they are a command to create a habit.
        if (voprosniy && s.contains("привычк") && PRIVYCHKA_NOVAYA.matchEntire(s) == null) return otvetPoPrivychkam(baza, date)
        // Schedule questions that SMENA itself does not match are answered here. SMENA is handled
        // later.
        if (voprosniy && s.contains(Regex("график|смен|выходн")) && SMENA.matchEntire(s) == null) return Plan(otvetPoSmenam(baza, s, " $s ", date), true)
        // Only short questions of up to seven words that name tasks list them. Longer ones go on
        // to the rules below.
        if (voprosniy && CHTO.matchEntire(s) == null && s.split(" ").size <= 7 &&
            s.contains(Regex("(^|\\s)(дела|дел|задачи|задач|планы|делам)(\\s|$)"))) {
            return Plan(spisok(baza, " $s ", date), true)
        }

        // Длинная фраза на «что …» — не вопрос о делах, а диктовка.
        CHTO.matchEntire(s)?.takeIf { s.split(" ").size <= 8 }
            ?.let { return Plan(spisok(baza, it.groupValues[2], date), true) }
        if (PROSROCH.matchEntire(s) != null) return Plan(prosrocheno(baza, date), true)
        if (PRIVYCHKI_KAK.matchEntire(s) != null) return otvetPoPrivychkam(baza, date)

        S_CHEGO.matchEntire(s)?.let {
            val spisok = baza.zaDni(date, date)
            val legkoe = Podtalkivanie.skemNachat(spisok) ?: return Plan("На сегодня дел нет. Можно отдохнуть!", true)
            val glavnoe = Podtalkivanie.glavnoe(spisok)
            return Plan("Начните с малого: ${legkoe.tekst}." +
                if (glavnoe != null && glavnoe.id != legkoe.id) " А главное сегодня — ${glavnoe.tekst}." else "", true)
        }

        PRIVYCHKA_NOVAYA.matchEntire(s)?.let {
            if (PrivychkiPereezd.vOazise(c))
                return Plan("Привычки теперь в «Оазисе» — заведите её там, на экране «Привычки».", true)
            // Spaces are added on both sides so the \s-bounded patterns below also match at the
            // ends. " бегать 3 раза в неделю " gives raz = 3 and " бегать ".
            var snachala = " ${it.groupValues[2]} "
            var raz = 7
            Regex("\\s(каждый день|ежедневно)\\s").find(snachala)?.let { snachala = snachala.replace(it.value, " ") }
            // Only a single digit is recognised. Seven or more times a week is treated as "каждый
            // день".
            Regex("\\s(\\d) раз\\S* в неделю\\s").find(snachala)?.let { raz = it.groupValues[1].toInt(); snachala = snachala.replace(it.value, " ") }
            Regex("\\sраз в неделю\\s").find(snachala)?.let { raz = 1; snachala = snachala.replace(it.value, " ") }
            // The "дело" prefix lets Razbor parse the text as a task. If only the bare word "Дело"
            // comes back, the raw text is used as the name.
            val d = Razbor.razobrat("дело" + snachala, seychas).filterIsInstance<Zapis.D>().firstOrNull()
            val nazv = (d?.tekst?.takeUnless { it == "Дело" } ?: snachala.trim())
                .removePrefix("Дело ").trim().replaceFirstChar { it.uppercase() }
            val vr = d?.vremya ?: "19:00"
            val chto = (if (raz >= 7) "каждый день" else "${Slova.raz(raz)} в неделю")
            val chasy = vr?.let { ", напоминать в ${vremyaSlovami(it)}" }.orEmpty()
            return Plan("Новая привычка: $nazv, $chto$chasy", komanda = {
                val id = baza.dobavit(nazv, povtor = Povtor.NET, privychka = true)
                Pereezd.zapisat(c, id, raz, vr, null, null)
                Otvet("Записала привычку «$nazv» — $chto. Отметки и часы — на экране «Привычки».", true)
            })
        }

        SMENA.matchEntire(s)?.let { return Plan(otvetPoSmenam(baza, it.groupValues[1], it.groupValues[2], date), true) }
        OSOBYY.matchEntire(s)?.let { m ->
            val tekst = m.groupValues[5].trim()
            // A phrase starting with "выполн/сделан/готов" is not a special day. It falls through
            // to the later rules.
            if (!Regex("^(выполн|сделан|готов)").containsMatchIn(tekst)) {
                val r = Razbor.razobrat("дело на ${m.groupValues[2]}", seychas).firstOrNull() as? Zapis.D
                val den = r?.den
                if (den != null) {
                    // The colour is picked by the prefix in group 7, comparing with ё replaced by
                    // е. With no match or no colour word, the first palette entry is used.
                    val pal = PALITRA.firstOrNull { (a, _) ->
                        m.groupValues[7].isNotEmpty() && a.replace("ё", "е").startsWith(m.groupValues[7]) }?.second
                        ?: PALITRA.first().second
                    val imya = tekst.replaceFirstChar { it.uppercase() }
                    // Birthdays, anniversaries, jubilees and weddings repeat every year.
                    val povtor = Regex("(рождени|годовщин|юбилей|свадьб)").containsMatchIn(tekst)
                    return Plan("Отметить ${kogdaSlovami(den, null).substringAfter(", ")}: $imya" + if (povtor) ", каждый год" else "", komanda = {
                        val id = dobavitOsobyy(baza, den, imya, pal, povtor)
                        otkat = { udalitOsobyy(baza, id); "Убрала отметку «$imya»." }
                        Otvet("Отметила: $imya" + if (povtor) ", буду показывать каждый год." else ".", true)
                    }, chitatVsluhSrazu = true)
                }
                return Plan("Не поняла дату.", true)
            }
        }
        BUDILNIK.matchEntire(s)?.let {
            val r = Razbor.razobrat("в " + it.groupValues[3].removePrefix("в ").removePrefix("на "), seychas).firstOrNull() as? Zapis.D
            val vt = r?.vremya
            if (r != null && vt != null) {
                // An ambiguous time at or after noon is moved to the morning: "в семь" read as
                // 19:00 becomes 07:00.
                var t = LocalTime.parse(vt); if (r.dvusmyslenno && t.hour >= 12) t = t.minusHours(12)
                // If that moment is not after now, the alarm goes to the next day: at 08:00, an
                // alarm for 07:00 today is set for 07:00 tomorrow.
                var kogda = r.den; if (!LocalDateTime.of(kogda, t).isAfter(seychas)) kogda = kogda.plusDays(1)
                // The time is zero-padded as HH:MM, e.g. 07:05.
                val vremya = String.format("%02d:%02d", t.hour, t.minute)
                return Plan("Будильник " + kogdaSlovami(kogda, vremya), komanda = {
                    val idx = baza.dobavit("Будильник", kogda.toString(), vremya, Povtor.NET, null, true)
                    val d = baza.delo(idx); if (d != null) Napominaniya.dlyaDela(c, d)
                    Otvet("Будильник ${kogdaSlovami(kogda, vremya)}.", true, listOf(idx))
                })
            }
            return Plan("Во сколько разбудить? Скажите, например: разбуди меня в семь.", true)
        }
        // Таймер — важное дело со звонком через заданное число минут.
        TAYMER.matchEntire(s)?.let { tm ->
            val pauza = Regex("(\\d+)\\s*(минут|мин|час|секунд)").find(tm.groupValues[3])
                ?: return Plan("На сколько поставить таймер?", true)
            // Hours are multiplied by 60. Seconds use integer division with a floor of 1, so 30 or
            // 90 seconds both give 1 minute.
            val minuty = if (pauza.groupValues[2].startsWith("час")) pauza.groupValues[1].toLong() * 60
                else if (pauza.groupValues[2].startsWith("секунд")) (pauza.groupValues[1].toLong() / 60).coerceAtLeast(1)
                else pauza.groupValues[1].toLong()
            return Plan("Таймер на $minuty минут", komanda = {
                val srok = seychas.plusMinutes(minuty)
                val id = baza.dobavit("⏱ Таймер $minuty мин", srok.toLocalDate().toString(),
                    String.format("%02d:%02d", srok.hour, srok.minute), Povtor.NET, null, true)
                baza.delo(id)?.let { Napominaniya.dlyaDela(c, it) }
                otkat = { baza.udalit(id); Napominaniya.snyat(c, id); "Таймер убрала." }
                Otvet("Таймер на $minuty мин — позвоню в ${vremyaSlovami(String.format("%02d:%02d", srok.hour, srok.minute))}.",
                    true, listOf(id))
            })
        }

        VREMYA.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[3], date) ?: return neNashla(m.groupValues[3])
            // The "в " prefix lets a bare time such as "семь" be parsed as a time of day.
            vremyaIzOtveta("в " + m.groupValues[4].removePrefix("в "), seychas)?.first?.let { t ->
                return izmenenie(baza, c, d, "Время у «${imya(d)}» — ${vremyaSlovami(t)}", "Готово: «${imya(d)}» в ${vremyaSlovami(t)}.") {
                    baza.izmenit(it.id, it.tekst, it.den, t, it.povtor, it.zaMinut, it.vazhnoe)
                }
            }
            return Plan("Не поняла время.", true)
        }
        ZARANEE.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            val hh = zaraneeSpisok(m.groupValues[3])
            if (hh.isEmpty()) return Plan("Не поняла, за сколько напомнить.", true)
            val slova = hh.joinToString(", ") { zaSlovami(it) }
            return izmenenie(baza, c, d, "Напомнить про «${imya(d)}» $slova",
                "Напомню про «${imya(d)}» $slova.", true) {
                baza.izmenit(it.id, it.tekst, it.den, it.vremya, it.povtor, hh, it.vazhnoe)
                baza.delo(it.id)?.let { nov -> Napominaniya.dlyaDela(c, nov) }
            }
        }
        ZAMETKA.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[4], date) ?: return neNashla(m.groupValues[4])
            val zametka = m.groupValues[7].trim().replaceFirstChar { it.uppercase() }
            return izmenenie(baza, c, d, "Пояснение к «${imya(d)}»: $zametka",
                "Добавила пояснение к «${imya(d)}».", true) { baza.izmenit(it.id, it.tekst, it.den, it.vremya, it.povtor, it.zaMinut, it.vazhnoe, zametka) }
        }
        VAZHNOE.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            // "Срочно" moves the task to today instead of marking it important.
            if (m.groupValues[3].startsWith("срочн")) {
                val segodnya = date
                return izmenenie(baza, c, d, "Сделать срочным «${imya(d)}» — на сегодня", "«${imya(d)}» — на сегодня.", true) {
                    baza.izmenit(it.id, it.tekst, segodnya, it.vremya, it.povtor, it.zaMinut, it.vazhnoe)
                }
            }
            return izmenenie(baza, c, d, "Сделать важным «${imya(d)}»", "«${imya(d)}» теперь важное — позвоню как будильник.", true) {
                baza.izmenit(it.id, it.tekst, it.den, it.vremya, it.povtor, it.zaMinut, true)
            }
        }
        PEREIMENUY.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            val tekst = m.groupValues[4].trim().replaceFirstChar { it.uppercase() }
            return izmenenie(baza, c, d, "Переименовать «${imya(d)}» в «$tekst»", "Переименовала: «$tekst».") {
                baza.izmenit(it.id, tekst, it.den, it.vremya, it.povtor, it.zaMinut, it.vazhnoe)
            }
        }
        SNYAT.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[3], date) ?: return neNashla(m.groupValues[3])
            return izmenenie(baza, c, d, "Снять отметку с «${imya(d)}»", "Сняла отметку: «${imya(d)}» снова в работе.", true) {
                baza.vernut(it.id)
            }
        }
        PERENOS.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            val z = Razbor.razobrat(m.groupValues[3], seychas).firstOrNull() as? Zapis.D
                ?: return Plan("Не поняла, на когда перенести.", true)
            // When the new date has no time, the task keeps its old time.
            val vremya = z.vremya ?: d.vremya; val kak = kogdaSlovami(z.den, vremya)
            return izmenenie(baza, c, d, "Перенести «${imya(d)}» на $kak", "Перенесла «${imya(d)}» на $kak.") {
                baza.izmenit(it.id, it.tekst, z.den, vremya, it.povtor, it.zaMinut, it.vazhnoe)
            }
        }
        UDALIT.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            // The reminder is removed before the task is deleted. There is no re-read here because
            // the task is gone.
            return Plan("Удалить «${imya(d)}»", komanda = {
                Napominaniya.snyat(c, d.id); baza.udalit(d.id)
                Otvet("Удалила «${d.tekst}».", true)
            })
        }

        SDELANO.matchEntire(s)?.let { m ->
            val nazv = if (m.groupValues[2].isNotEmpty()) m.groupValues[2] else m.groupValues[5]
            val d = nayti(baza, nazv, date)
            // Fallback order when no task matches: habits in Oasis if they were moved there, then
            // a local habit, then "not found".
            if (d == null) {
                if (PrivychkiPereezd.vOazise(c)) return Plan("Отметить привычку «$nazv» в Оазисе", komanda = {
                    val tekst = PrivychkiPereezd.otmetitVOazise(c, nazv)
                    Otvet(tekst ?: "Не нашла ни дела, ни привычки «$nazv».")
                }, chitatVsluhSrazu = true)
                naytiPrivychku(baza, nazv)?.let { p ->
                    return Plan("Отметить привычку «${p.nazvanie}»", komanda = {
                        if (!Razdely.otmetitPrivychku(c, p, date)) Otvet("Не получилось.", false)
                        else Otvet("Отмечено: ${p.sdelano + 1} из ${Razdely.normaPrivychki(p)}. Молодец!", false)
                    }, chitatVsluhSrazu = true)
                }
                return neNashla(nazv)
            }
            return izmenenie(baza, c, d, "Отметить сделанным «${imya(d)}»", "Отметила: ${imya(d)}. Молодец!", true) {
                Napominaniya.snyat(c, it.id); baza.sdelano(it.id)
            }
        }

        // Unrecognised questions get a hint instead of being recorded as a new task.
        Regex("^(какие|какой|какая|каких|когда|сколько|покажи|скажи|расскажи|прочитай|что у меня|что у нас|что по|что на|что там)(\\s|$)")
            .containsMatchIn(s).let { if (it) return Plan("Не поняла вопрос. Можно спросить: что у меня сегодня, что завтра, как мои привычки, какая смена завтра.", true) }

        // In the driving context nothing is recorded as a task.
        if (Svyaz.zarulem(c)) return Plan(if (YAVNO_DELO.matches(s))
            "Задачи записывает приложение «Дела». Поставьте его — и я буду передавать задачи туда."
            else "Не поняла. Скажите «что ты умеешь» — перечислю команды.", true)

        // Остальное записываем новым делом.
        val tekst = if (komu.dlya == null && komu.vidimost == null) Pomoshchnik.ubratObrashchenie(fraza)
            else komu.tekst
        return novoeDelo(c, baza, tekst, seychas, komu)
    }
}
