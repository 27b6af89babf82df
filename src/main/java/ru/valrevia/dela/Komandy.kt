/*
 * Turns one recognized Russian voice phrase into a Plan and, when asked, carries it out.
 * podgotovit first normalizes the spoken text. etoKomanda decides whether the phrase is a command
 * at all. ponyat tries the matchers in a fixed priority order and returns a Plan with a spoken
 * description and usually a deferred action; vypolnit runs that action at once. Mutable fields on
 * the singleton link separate utterances: the ids of the last list read aloud, the last touched
 * task, the last recipient, a pending message request and the otkat undo closure. Together they
 * let "вторую", "это" and "отмени" refer back to earlier answers. Helpers at the end render times,
 * dates, reminder offsets and lists as Russian words.
 */
package ru.valrevia.dela

import android.content.Context
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object Komandy {

    /** Id из последнего озвученного списка. */
    @Volatile
    private var posledniySpisok: List<Long> = emptyList()

    /** То, что ассистент последнее сказал (для «повтори»). */
    @Volatile
    internal var posledneeSkazannoe: String = ""

    /** Запрос, для которого ждём текст следующей фразой. */
    @Volatile
    private var zhdemTekst: Pair<Pisma.Zapros, Long>? = null

    /** Откат последнего действия. */
    var otkat: (() -> String)? = null

    /** Id последней задачи, с которой работали. */
    @Volatile
    private var posledneeId: Long? = null

    /** Адресат последнего адресного действия. */
    @Volatile
    var posledneeKomu: Prostranstvo.Komu? = null

    /** Последний раздел, с которым работали. */
    @Volatile
    var poslednyayaRazdel: String? = null

    /** Идёт ли личный разговор. */
    @Volatile
    private var lichnyyRazgovor = false

    /** Дата «сегодня» для тестов. */
    @Volatile
    var testSegodnya: LocalDate? = null

    /** Дополнительные команды из PpGolos, загружаемые по рефлексии; null, если класса нет. */
    private val dopKomandy: DopKomandy? by lazy {
        // Any failure (class missing, no INSTANCE field, object of another type) ends as null
        // through getOrNull. Because of by lazy the lookup runs once, on first use in ponyat.
        runCatching {
            // Kotlin objects expose their singleton through a static INSTANCE field, which is why
            // get(null) is enough here.
            val cls = Class.forName("ru.valrevia.dela.PpGolos")
            // The safe cast gives null rather than an exception if the object does not implement
            // DopKomandy.
            cls.getField("INSTANCE").get(null) as? DopKomandy
        }.getOrNull()
    }

    // Глагол впереди («сделала отчёт») или после задачи («отчёт сделан»).
    private val SDELANO = Regex(
        "^(отметь|отметить|отмечай|выполни|сделал[аи]?|сделано|выполнил[аи]?|выполнено|" +
            "готово|закрой)\\s+(.+?)(\\s+(выполненн\\S*|сделанн\\S*|готов\\S*))?$" +
            "|^(.+?)\\s+(сделано|сделал[аи]?|готово|выполнено|выполнена|сделана|готова|готов)$"
    )
    /**
     * Group 3 is the task reference; the optional preposition in group 2 is dropped, so "сними
     * отметку со второй" gives "второй" to nayti.
     */
    private val SNYAT = Regex("^(сними отметку|сними галочку|верни в работу|не сделано|не выполнено)\\s+(с |со |у )?(.+)$")
    /**
     * The task text in group 2 is lazy, so the shortest text before a time phrase is taken.
     * "перенеси вторую на завтра в 10" gives group 2 "вторую" and group 3 "на завтра в 10", which
     * goes to Razbor as a whole.
     */
    private val PERENOS = Regex("^(перенеси|перенести|передвинь|отложи|сдвинь)\\s+(.+?)\\s+((на|в|во|к)\\s+.+|завтра.*|послезавтра.*)$")
    /**
     * Group 3 is the task and group 4 the new time: "измени время у второй на 15 30" yields
     * "второй" and "15 30". The lazy task group ends at the first " на ".
     */
    private val VREMYA = Regex("^(измени|поменяй|смени|поставь другое)\\s+время\\s+(у |для |в |задачи |дела )?(.+?)\\s+на\\s+(.+)$")
    /**
     * Group 3 keeps the leading "за", because zaraneeSpisok parses it as part of a task phrase
     * ("дело за час").
     */
    private val ZARANEE = Regex("^напомни\\s+(про|о|об|насчет)\\s+(.+?)\\s+(за\\s+.+)$")
    /**
     * Group 3 decides the branch in ponyat: an adjective starting with "срочн" moves the task to
     * today, any other adjective marks it important.
     */
    private val VAZHNOE = Regex("^(сделай|отметь как|пометь)\\s+(.+?)\\s+(важн\\S*|срочн\\S*)$")
    /**
     * Group 2 is the old reference and group 4 the new title; the lazy group 2 stops at the first
     * " в " or " на ".
     */
    private val PEREIMENUY = Regex("^(переименуй|назови|измени название)\\s+(.+?)\\s+(в|на)\\s+(.+)$")
    /**
     * Group 4 is a single token (\S+), so the task must be named by one word such as "второй" or a
     * number. Group 7 is the note text.
     */
    private val ZAMETKA = Regex("^(добавь |запиши |сделай )?(заметку|заметка|пояснение|описание|подробности)\\s+(к|ко|для)\\s+(\\S+)(\\s+(задаче|делу))?\\s+(.+)$")
    /**
     * Group 1 is the question and group 2 the tail with the day words; otvetPoSmenam looks for
     * "выходной" in the first and for "завтра" and "недел" in either.
     */
    private val SMENA = Regex("^(какая у меня смена|какая смена|я работаю|работаю ли я|у меня смена|когда я работаю|когда у меня выходной|когда выходной)(.*)$")
    /**
     * Groups: 2 is the day with "го" and an optional month ("15го апреля"), 5 the title, and 7 the
     * colour stem ("красн"). The "го" suffix is required, so a bare number does not match.
     */
    private val OSOBYY = Regex(
        "^(отметь|запомни|пометь|добавь в календарь)\\s+" +
            "(\\d{1,2}го(?:\\s+(январ\\S*|феврал\\S*|март\\S*|апрел\\S*|мая|июн\\S*|июл\\S*|" +
            "август\\S*|сентябр\\S*|октябр\\S*|ноябр\\S*|декабр\\S*))?)\\s+" +
            "(как\\s+)?(.+?)(\\s+(красн|оранжев|желт|зелен|голуб|син|фиолетов|розов)\\S*(\\s+цветом)?)?$"
    )

    // Привычки: новая и обзор.
    private val PRIVYCHKA_NOVAYA =
        Regex("^(добавь|заведи|создай|новая|начни|хочу)\\s+привычк\\S*\\s+(.+)$")
    /**
     * The tail group is ignored; any phrase that starts with one of these openings asks for the
     * habit summary.
     */
    private val PRIVYCHKI_KAK =
        Regex("^(как мои привычки|мои привычки|как привычки|привычки|покажи привычки)(.*)$")
    /**
     * Matches on the opening words only; whatever follows is ignored.
     */
    private val S_CHEGO =
        Regex("^(с чего начать|что сделать сначала|что делать|что главное|что самое главное|с чего начнем)(.*)$")
    /**
     * Group 2 is the task reference passed to nayti; it can be a number, a pronoun or words from
     * the title.
     */
    private val UDALIT = Regex("^(удали|удалить|убери|убрать|вычеркни|сотри)\\s+(.+)$")
    /**
     * Group 3 is the time text and may be empty, as in "будильник"; the handler then asks for the
     * time.
     */
    private val BUDILNIK = Regex("^(разбуди( меня)?|поставь будильник|будильник|подними меня)\\s*(.*)$")
    /**
     * Group 3 must contain digits plus a unit for the handler to find a duration.
     */
    private val TAYMER = Regex("^(таймер|засеки|поставь таймер)\\s+(на\\s+)?(.+)$")
    // Отмена последнего действия.
    private val VERNI = Regex("^(верни|верни как было|отмени|отмени последнее|отмени это|верни назад|отменить последнее)$")
    /**
     * Three alternatives: "что дальше" with optional fillers, "следующее/ближайшее дело", and "что
     * у нас там … по плану". All of them lead to dalshe.
     */
    private val DALSHE = Regex("^(а )?(что|какое|какие)( у нас| у меня)?( там)?( по плану)?\\s*(дальше|следующее|ближайшее)(.*)$|^(следующее|ближайшее) дело(.*)$|^что у (нас|меня) там .*по плану$")
    // Просроченные дела.
    private val PROSROCH = Regex("^(что просрочено|какие просроченные|что я не сделал|что не сделано|какие хвосты)(.*)$")
    // Список возможностей.
    private val POMOSH = Regex("^(что ты умеешь|что то умеешь|что умеешь|что ты можешь|что можешь|что ты умеешь делать|помощь|команды|какие команды|что можно говорить|что можно сказать)(.*)$")
    // Явная просьба записать дело.
    private val YAVNO_DELO = Regex("^(запиши|записать|напомни|напомнить|поставь|добавь|создай|задача|задачу|дело|дела|надо|нужно|не забыть|не забудь)( .*)?$")
    // «повтори / повтори пожалуйста / еще раз» — повторить последнее сказанное.
    private val POVTORI = Regex("^(повтори|повтори пожалуйста|еще раз|что ты сказал[а]?)$")
    // Благодарность.
    private val SPASIBO = Regex("^(спасибо|благодарю|молодец|умница)(.*)$")

    /**
     * A plain alternation string interpolated into REZHIM_VYKL, FOKUS_STOP and GOLOS_VYKL; a word
     * added here widens all three patterns at once.
     */
    private const val VYKL_SLOVA = "выключи|выключить|выключай|отключи|отключить|отмени|отменить|отмена|закончи|закончить|заверши|завершить|сними|снять|убери|останови|стоп|хватит|выкл|выключен|выключено|отключен|долой"
    // «выключи режим», «выключи режим такси», «режим такси выключи»: имя — в imya1 или imya2.
    private val REZHIM_VYKL = Regex("^(?:$VYKL_SLOVA)\\s+(?:этот |мой |текущий )?режим(?<imya1>\\s+.+)?$|^режим(?<imya2>\\s+.+?)?\\s+(?:$VYKL_SLOVA)$")
    // «час фокуса», «фокус на 30 минут», «полтора часа фокуса на отчёт»: 4 — полчаса/полтора/два часа,
    // 5 — минуты цифрами, 6 — часы цифрами, 7 — остаток с задачей.
    private val FOKUS = Regex("^(включи |начни |давай |запусти |начинаю )?((режим )?(?:(полчаса|полтора часа|два часа|час) )?фокус\\S*(?: на (?:(\\d+) мин\\S*|(\\d+) час\\S*))?)(.*)$")
    /**
     * Either order is accepted: stop word before "фокус" ("хватит фокус") or after it ("фокус
     * все"). ponyat checks it before FOKUS, which would otherwise take "фокус хватит" as a focus
     * with the tail "хватит".
     */
    private val FOKUS_STOP = Regex("^(?:$VYKL_SLOVA|конец|закончен) (?:режима? )?фокус\\S*$|^фокус\\S* (?:$VYKL_SLOVA|окончен|закончен|все|хватит)$")
    // Итог недели и итог дня.
    private val NEDELYA = Regex("^(?:итог|итоги|подведи итог|подведи итоги|сводка|отчет) (?:за )?(?:недел\\S*|эту неделю)$|^(?:как прошла неделя|что я сделал[аи]? за неделю|как моя неделя)$")
    /**
     * Same shape as NEDELYA, but for today; the handler counts every task dated today, done or
     * not.
     */
    private val DEN_ITOG = Regex("^(?:итог|итоги|подведи итог|подведи итоги|сводка|отчет) (?:за )?(?:дня|день|сегодня)$|^(?:как прошел день|что я сделал[аи]? сегодня|что я сделал[аи]? за день)$")
    // Голосовой режим: включить и выключить.
    private val GOLOS_VKL = Regex("^(?:включи |включить |давай |перейди в |переходим в )?голосов\\S* режим$|^давай поговорим$")
    /**
     * Exits voice mode; the kodovoe phrase checked in ponyat does the same.
     */
    private val GOLOS_VYKL = Regex("^(?:$VYKL_SLOVA|выйди из|выход из) голосов\\S* режим\\S*$|^голосов\\S* режим (?:$VYKL_SLOVA)$")
    // Свободный график: «начинаю работу», «конец смены», перерыв, «продолжаю работу», «сколько я отработал».
    private val SMENA_START = Regex("^(?:я )?(?:начинаю|начал[аи]?|начинаем|начни|начать) (?:работу|смену|работать)$|^(?:начало смены|я на смене|пришл[аи] на работу|пришел на работу)$")
    /**
     * Ends a free-schedule shift through SvobodnyyGrafik.zakonchit; it is checked before the pause
     * and continue patterns.
     */
    private val SMENA_STOP = Regex("^(?:конец|окончание) (?:смены|работы|рабочего дня)$|^(?:я )?(?:заканчиваю|закончил[аи]?|закончить|завершаю|заверши|завершить) (?:работу|смену|работать)$|^(?:ухожу с работы|смена окончена|смена закончена)$")
    /**
     * Single-word phrases like "обед" or "перерыв" are enough to start a break.
     */
    private val SMENA_PAUZA = Regex("^(?:у меня |ухожу на |иду на |начинаю |начать |поставь )?(?:перерыв|обед|паузу|пауза)$")
    /**
     * Includes bare "дальше" and "поехали". ponyat accepts this pattern only while
     * tekushchayaSmena returns a shift; otherwise the phrase goes on down the chain.
     */
    private val SMENA_DALSHE = Regex("^(?:я )?(?:продолжаю|продолжаем|продолжить|продолжи) (?:работу|смену|работать)$|^(?:перерыв (?:окончен|закончен|закончился|все)|конец перерыва|я вернул(?:ся|ась)|вернулся|вернулась|дальше|поехали)$")
    /**
     * Group 2, the tail after the question, goes to SvobodnyyGrafik.skolko together with today's
     * date.
     */
    private val SMENA_SKOLKO = Regex("^(сколько (?:я )?(?:уже )?(?:отработал[аи]?|наработал[аи]?|заработал[аи]?|работаю|на смене|часов (?:я )?отработал[аи]?))(.*)$")
    // Новая задача по работе: 2 — сама задача.
    private val RABOTA_NOVAYA = Regex("^(задача по работе|новая задача по работе|рабочая задача|запиши по работе|добавь по работе|по работе надо|по работе нужно|на работе надо|на работе нужно)[:\\s]+(.+)$")

    /**
     * Распознавание голосовых команд (русский язык).
     * Фразы распознаются вместе с синонимами.
     */

    /** Цвет палитры, название которого начинается с [s] (ё считается как е); иначе — первый цвет палитры. */
    fun cvetPoSlovu(s: String): Long = PALITRA.firstOrNull { (k, _) -> s.isNotEmpty() && k.replace("ё", "е").startsWith(s) }?.second ?: PALITRA.first().second

    /**
     * A work summary question; the answer comes from Rabota.svodka.
     */
    private val RABOTA_KAK = Regex("^(что по работе|какие задачи по работе|задачи по работе|какие заявки|что у меня по работе|какие у меня заявки|заявки)$")
    /**
     * Asks to refresh work data through Master, which must be linked first.
     */
    private val ZASELENIE = Regex("^(обнови заселяемость|обнови заявки|обнови задачи по работе|какие квартиры свободны|куда можно ехать|куда ехать|свободные квартиры)$")
    /**
     * Asks which mode is on and which modes exist; the tail is ignored.
     */
    private val REZHIM_KAKOY = Regex("^(какой (сейчас |у меня )?режим|какой режим включен|какие есть режимы|какие режимы)(.*)$")
    /**
     * Group 2 is the mode name looked up by Rezhimy.nayti. "режим такси выключи" would also match
     * this, which is why REZHIM_VYKL is checked first.
     */
    private val REZHIM = Regex("^(включи |включить |поставь |запусти |давай |перейди в |переходим в )?режим (.+)$")
    /**
     * Selects the mode whose id is "za_rulem" without naming it.
     */
    private val YA_ZA_RULEM = Regex("^(я за рулем|я сел за руль|еду за рулем|я в машине)$")
    // «теперь тебя зовут X»: новое имя помощника — третья группа.
    private val NOVOE_IMYA = Regex("^(теперь )?(тебя зовут|тебя будут звать|твое имя|зовись|буду звать тебя|я буду звать тебя) ([\\p{L}-]+)$")
    /**
     * Turns off listening by writing Sluh.VYKL; the tail is ignored.
     */
    private val ZAMOLCHI = Regex("^(перестань слушать|не слушай|выключи прослушку|отключи прослушку)(.*)$")
    /**
     * Group 2 is the tail ("на завтра", "на неделе") that spisok searches for day words. Callers
     * limit the phrase to seven or eight words so long dictations starting with "что" are not read
     * as questions.
     */
    private val CHTO = Regex("^(что у меня|то у меня|что у нас|какие у меня дела|какие у меня задачи|какие дела|какие задачи|какие планы|покажи дела|скажи какие|прочитай|что запланировано|что по делам|что сегодня|что завтра|что послезавтра|что на сегодня|что на завтра|что на неделе|что на этой неделе|список)(.*)$")
    /**
     * Checked after NET in daNet, so only phrases that do not start with a refusal word count as
     * yes.
     */
    private val DA = Regex("^(да|ага|угу|верно|правильно|точно|конечно|давай|сохрани|сохраняй|записывай|запиши|ок|окей|все верно|записываю|пиши)\\b.*")
    /**
     * Includes "отмена" and "стоп", so a cancel word answers a yes/no question with false.
     */
    private val NET = Regex("^(нет|не|неправильно|неверно|не так|отмена|отмени|стоп|не надо)\\b.*")

    /** Подсказки для человека: что можно сказать голосом. */
    val KOMANDY_DLYA_CHELOVEKA = listOf(
        "Что на сегодня? / на завтра? / на неделе? — прочитаю дела с номерами",
        "Что дальше? — ближайшее дело. Что просрочено?",
        "Поставь завтра задачу … — спрошу время и «заранее», потом «Записываю?»",
        "Отметь вторую / «два готово» / «газон сделано»",
        "Сними отметку со второй",
        "Удали вторую / удали задачу про газон",
        "Перенеси вторую на завтра в 10",
        "Измени время у второй на 15 30",
        "Напомни про вторую за час и за 10 минут · Сделай вторую важной",
        "Заметка ко второй: не забыть ошейник (Ирина прочитает её в напоминании)",
        "Переименуй вторую в «купить корм»",
        "Отмени / верни — отменить последнее действие",
        "Разбуди меня в 7 · Таймер на 10 минут",
        "Какая у меня смена завтра? · Когда у меня выходной?",
        "Добавь привычку зарядка каждый день в 7 · Сделал зарядку · Как мои привычки?",
        "С чего начать? — подскажу самое простое и самое главное",
        "Отметь 15 апреля день рождения мамы красным",
        "«На работе в 13 позвонить домой» — дело с 💼 к смене",
        "Повтори · Что ты умеешь · Перестань слушать",
        "Во время разговора: «стоп» — ничего не делать, «неправильно» — сказать заново"
    )

    /**
     * Anchored at the start, so containsMatchIn only tests the first word; "сколько" or "покажи"
     * opening the phrase makes it a question.
     */
    private val VOPROS = Regex("^(что|как|какие|какой|какая|каких|когда|сколько|мои|покажи|скажи|расскажи|прочитай|я работаю|работаю ли)(\\s|$)")
    // Основа порядкового числительного → номер.
    private val PORYADOK = mapOf("перв" to 1, "втор" to 2, "трет" to 3, "четверт" to 4, "пят" to 5, "шест" to 6, "седьм" to 7, "восьм" to 8, "девят" to 9, "десят" to 10)
    /**
     * Used for month and weekday names in kogdaSlovami and otvetPoSmenam.
     */
    private val RU = Locale("ru")

    // Разбор коротких голосовых команд.

    /**
     * Короткий ответ «да» или «нет». Возвращает null, если фраза ни то ни другое.
     */
    fun daNet(fraza: String): Boolean? {
        // Only case, ё and outer spaces are normalized; punctuation stays, and the patterns'
        // trailing .* absorbs it.
        val t = fraza.lowercase().replace("ё", "е").trim()
        return when {
            // NET goes first, so a phrase that fits both patterns counts as a refusal.
            NET.matches(t) -> false
            DA.matches(t) -> true
            else -> null
        }
    }

    /** Просьба выключить режим. */
    fun etoVyklRezhima(fraza: String): Boolean {
        // The phrase goes through the same podgotovit normalization as in ponyat, so the answer
        // agrees with the REZHIM_VYKL check there.
        val t = podgotovit(fraza)
        // matches needs the whole phrase to fit, so extra words make the check fail.
        return REZHIM_VYKL.matches(t)
    }

    /**
     * Выключает активный режим. Если в команде назван другой режим (группы
     * imya1 и imya2), ничего не выключает и подсказывает, какой включён.
     */
    private fun vyklyuchitRezhim(c: Context, m: MatchResult): String {
        // With no active mode nothing is changed and only the message is returned.
        val rezhim = Rezhimy.aktivnyy(c) ?: return "Режим и так не включён."
        // The two named groups sit in different alternatives, so at most one has a value; the
        // result is empty when no name was said.
        val imya = ((m.groups["imya1"]?.value ?: "") + (m.groups["imya2"]?.value ?: "")).trim()
        // When the name is unknown, nayti gives null and the active mode is switched off as if no
        // name had been said.
        val nazvannyy = if (imya.isNotEmpty()) Rezhimy.nayti(c, imya) else null
        // Only a recognized name that differs from the active mode blocks the switch-off.
        if (nazvannyy != null && nazvannyy.id != rezhim.id) {
            return "Режим «${nazvannyy.nazvanie}» не включён. Сейчас включён «${rezhim.nazvanie}» — скажите: выключи режим."
        }
        // Runs only after the checks above; the returned text uses the name read before the
        // switch.
        Rezhimy.vyklyuchit(c)
        return "Режим «${rezhim.nazvanie}» выключен."
    }

    /**
     * План отправки сообщения: текст подтверждения и действие, которое отправляет.
     * Для SMS в подтверждении называется контакт и две последние цифры номера.
     */
    private fun planOtpravki(c: Context, z: Pisma.Zapros, tekst: String): Plan {
        // Only SMS plans look up the contact; other channels show the name as spoken.
        val komu = if (z.kuda.sms) {
            // The pair is used as (display name, number). The number is reduced to its last two
            // digits, so a number ending in 45 reads as "номер на 45". When no contact is found,
            // the spoken name is used.
            Pisma.kontakt(c, z.komu)?.let { kontakt ->
                val nomer = kontakt.second.filter { it.isDigit() }.takeLast(2)
                "${kontakt.first}, номер на $nomer,"
            } ?: z.komu
        } else {
            // Non-SMS channels confirm with the recipient exactly as parsed.
            z.komu
        }
        // The channel name follows the recipient in the confirmation.
        val nazvanie = z.kuda.nazvanie
        // Capitalized only for the confirmation text; the action sends tekst unchanged.
        val tekstSZaglavnoy = tekst.replaceFirstChar { it.uppercase() }
        // Nothing is sent until the plan's deystvie runs; the Otvet carries whatever
        // Pisma.otpravit returns.
        return Plan(
            "Отправить $komu $nazvanie: «$tekstSZaglavnoy»",
            deystvie = { Otvet(Pisma.otpravit(c, z, tekst)) },
        )
    }

    /** "отмена", "ничего не надо", "не записывай", "забудь", "отбой" — целой фразой. */
    fun otmenaZapisi(fraza: String): Boolean {
        // Unlike podgotovit, it removes only commas and sentence punctuation; there is no
        // speech-error repair.
        val t = fraza.lowercase().replace("ё", "е").replace(",", " ").replace(Regex("[.!?]"), "")
        // The assistant's name is removed first, so "<name>, отмена" still counts.
        val p = Pomoshchnik.ubratObrashchenie(t)
        // The whole phrase must be one of these, so "отмена второй" is not a cancel here.
        val otmena = Regex("^(отмена|отменить|ничего не надо|не надо ничего|ничего|не записывай|забудь|отбой)$")
        // Spaces are collapsed before matching, because removing commas can leave double spaces.
        return otmena.matches(p.replace(Regex("\\s+"), " ").trim())
    }

    /**
     * "стоп", "отмена", "отбой" — просьба остановиться. Фразы про режим, переписку
     * или отмену пункта списка сюда не относятся.
     */
    fun stop(fraza: String): Boolean {
        // Commas become spaces; no other punctuation is removed here.
        val t = fraza.lowercase().replace("ё", "е").replace(",", " ")
        // The name is removed and spaces collapsed before any check, so the word count below
        // counts only real words.
        val p = Pomoshchnik.ubratObrashchenie(t).replace(Regex("\\s+"), " ").trim()
        // Phrases about modes, chats or voice mode are handled by their own commands, even if they
        // contain a stop word.
        val isklyucheniya = Regex("(^|\\s)(режим|переписк|голосов)")
        // This exclusion runs first, so "стоп голосовой режим" is never a plain stop.
        if (isklyucheniya.containsMatchIn(p)) return false
        // "отмени вторую" or "отмени задачу" is a list command: podgotovit rewrites it to "удали
        // …", and this check keeps stop from catching it first.
        val punktSpiska = Regex("(отмени|отменить|отмените)\\s+(перв|втор|трет|четв|пят|шест|седьм|восьм|девят|десят|последн|\\d|задач|дело|пункт|номер)")
        if (punktSpiska.containsMatchIn(p)) return false
        // A stop word at the very start counts whatever follows, for any length.
        val stopVnachale = Regex(
            "^(стоп|отмена|отмени|отбой|ничего не надо|не надо ничего|не записывай|забудь)\\b.*"
        )
        // Returns here before the word count is taken.
        if (stopVnachale.matches(p)) return true
        // В короткой фразе стоп-слово может стоять где угодно
        val slov = p.split(" ").size
        // Whole-word match only; the word must be bounded by spaces or the ends of the phrase.
        val stopGdeUgodno = Regex("(^|\\s)(отменить|отмена|отмени|отбой|стоп|выключись|хватит|замолчи|прекрати)(\\s|$)")
        // A phrase of eight or more words with "стоп" in the middle is treated as speech, not a
        // stop.
        return slov <= 7 && stopGdeUgodno.containsMatchIn(p)
    }

    /**
     * "конец связи", "до свидания", "до связи", "свободна/свободен", "всё спасибо",
     * "на этом всё", "отдыхай", "отключайся", "конец", "отбой" — только целой фразой.
     */
    fun konecSvyazi(fraza: String): Boolean {
        // Every option is a whole phrase; any extra word makes the match fail.
        val proshchanie = "конец связи|связь окончена|отбой|все спасибо|всё спасибо|" +
                "спасибо все|спасибо всё|на этом все|на этом всё|это все|это всё|" +
                "пока|пока пока|до свидания|до связи|свободна|свободен|" +
                "отдыхай|можешь отдыхать|отключайся|конец|все хватит|всё хватит"
        // Anchored at both ends, so "пока не надо" does not count as a goodbye.
        val re = Regex("^($proshchanie)$")
        // Lowercase, ё → е, commas → spaces, in this order.
        val t = fraza.lowercase().replace("ё", "е").replace(",", " ")
        // Sentence punctuation goes before the name is removed.
        val bezZnakov = Regex("[.!?]").replace(t, "")
        // Spaces are collapsed and the assistant's name removed, then ё is folded to е once more.
        val p = Pomoshchnik.ubratObrashchenie(bezZnakov.replace(Regex("\\s+"), " ").trim())
            .replace("ё", "е").replace("всё", "все")
        // True only for an exact match of the whole cleaned phrase.
        return re.matches(p)
    }

    /** "отлично", "понятно", "хорошо", "супер", "класс", "спасибо", "умница". */
    fun odobrenie(fraza: String): Boolean {
        // The assistant's name is removed, then lowercase, ё and commas are normalized.
        val p = Pomoshchnik.ubratObrashchenie(
            fraza.lowercase().replace("ё", "е").replace(",", " ")
        ).trim()
        // "все" and "всё" are listed together with the short praise words.
        val slovo = "(отлично|понятно|ясно|хорошо|ладно|ок|окей|супер|класс|спасибо|благодарю|молодец|умница|все|всё|" +
                "все понятно|понял|поняла|принято|угу|ага)"
        // Up to 20 more characters may follow the word: "хорошо спасибо большое" (6 + 16
        // characters) matches, a longer sentence does not.
        return Regex("^$slovo\\b.{0,20}$").matches(p)
    }

    /** "да пояснение", "добавь пояснение", "нужно описание", "примечание". */
    fun prosyatPoyasnenie(fraza: String): Boolean {
        // Normalized without removing the assistant's name, so a phrase that starts with a name
        // fails.
        val p = fraza.lowercase().replace("ё", "е").replace(",", " ").replace(Regex("\\s+"), " ").trim()
        // "да" and a verb are optional, the keyword is required. "да пояснение" and "нужно
        // описание" match.
        val poyasnenie = "(да\\s+)?(добав\\S*|запиш\\S*|хочу|нужно|надо)?\\s*" +
                "(пояснени\\S*|заметк\\S*|описани\\S*|подробност\\S*|примечани\\S*)"
        // The whole phrase must be the request; "добавь пояснение к задаче" has extra words and
        // does not match.
        return Regex("^$poyasnenie$").matches(p)
    }

    /** "неправильно", "не то", "заново", "ошибка", "перепутал", "я ошибся" — пользователь недоволен. */
    fun zanovo(fraza: String): Boolean {
        // Lowercase and ё only; commas are left as spoken.
        val p = fraza.lowercase().replace("ё", "е").trim()
        // Only the first word decides; the trailing .* accepts any explanation after it.
        val re = Regex("^(неправильно|неверно|не так|не то|заново|сначала|ошибка|перепутал\\S*|я ошибся|я ошиблась)\\b.*")
        // True when the phrase starts with a complaint word.
        return re.matches(p)
    }

    /** Привести живую речь к виду, на котором держатся шаблоны. */
    fun podgotovit(fraza: String, sZapyatymi: Boolean = false): String {
        // Lowercased, name removed, then commas handled; with sZapyatymi commas become standalone
        // " , " tokens for Razdely and Pokupki. The steps after it run in order. In particular,
        // the rule that drops words before a numbered command runs before the rule that turns
        // "отмени" into "удали", so "слушай отмени вторую" first becomes "отмени вторую" and then
        // "удали вторую".
        var s = Pomoshchnik.ubratObrashchenie(fraza.lowercase())
            .replace(",", if (sZapyatymi) " , " else " ")
            .replace(".", " ").replace("?", " ").replace("ё", "е")
            // «дикси, напомни …» — обращение в начале фразы отбрасываем.
            .replace(Regex("^\\s*(дигси|дикси|диксе|диги)\\s+"), "")
            // «напомни завтра пожалуйста» — вежливость не время.
            .replace(Regex("\\s+(пожалуйста|плиз)\\b"), "")
            // «всем» — это расслышанное «в семь».
            .replace(Regex("\\sвсем(?=\\s|$)"), " в семь")
            // «сто у …», «то у …» — расслышанное «что у …».
            .replace(Regex("^(сто|то) у "), "что у ")
            // «с ними отметку» и пр. — расслышанное «сними отметку».
            .replace(Regex("^(с ними|с ним не|сними не) отметку"), "сними отметку")
            // Расслышанные варианты «удали».
            .replace(Regex("^(куда ли|у дали|у дали|удалить|удари|удали те|удолить) "), "удали ")
            .replace(Regex("^отметьте "), "отметь ")
            // Одиночные «отменил», «отменить» и пр. — это «отмени».
            .replace(Regex("^(отменив|отменил|отменить|отмените)$"), "отмени")
            // Всё, что сказано перед командой с номером дела, отбрасываем.
            .replace(Regex("^.+?\\s(?=(удали|отмени|отменить|отмените|отметь|перенеси" +
                "|сними отметку с)\\s+(перв|втор|трет|четв|пят|шест|седьм|восьм|девят|десят|последн|\\d)\\S*(\\s+(дело|задачу|пункт))?\\s*(на\\s.*)?$)"), "")
            // «отмени третью задачу» — это удаление по номеру.
            .replace(Regex("^(отмени|отменить|отмените|отменяй)\\s+(?=(перв|втор|трет|четв|пят|шест|седьм|восьм|девят|десят|последн|\\d|задач|дело|пункт|номер))"), "удали ")
            // «во имя» — расслышанное «время в».
            .replace(Regex("(^|\\s)во имя ")," время в ")
        // Number words become digits only after the regex repairs above, so those lookaheads see
        // digits only if they were already spoken as digits; "в семь" from the «всем» repair
        // becomes a digit here.
        s = Razbor.chislaVCifry(s)
        // The replacements leave double spaces, so they are collapsed once at the end.
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Runs the single stored undo. Each action overwrites otkat, so only the most recent action
     * can be undone.
     */
    fun vernut(): String {
        // Copied to a local before the call, so the closure that runs is the one read here even if
        // otkat changes meanwhile.
        val o = otkat
        if (o != null) {
            // The closure performs the undo and returns the text to speak.
            val r = o()
            if (r != null) {
                // Cleared after use, so a second "отмени" gets "Нечего возвращать." instead of
                // repeating the undo.
                otkat = null
                return r
            }
        }
        // Reached when no action has stored an undo yet, or the last one was already used.
        return "Нечего возвращать."
    }

    /** Это вообще команда, а не заметка. */
    fun etoKomanda(fraza: String): Boolean {
        // The same normalization as ponyat, so both agree on what the phrase says.
        val s = podgotovit(fraza)
        // The order here does not matter; one whole match among these patterns is enough.
        val osnovnye = listOf(PRIVYCHKA_NOVAYA, PRIVYCHKI_KAK, S_CHEGO, SMENA,
            OSOBYY, SDELANO, SNYAT, PERENOS, VREMYA, ZARANEE, ZAMETKA, VAZHNOE,
            PEREIMENUY, UDALIT, BUDILNIK, TAYMER, VERNI, DALSHE, PROSROCH,
            POMOSH, POVTORI, SPASIBO, ZAMOLCHI, FOKUS, FOKUS_STOP,
            NEDELYA, DEN_ITOG, REZHIM, REZHIM_VYKL, REZHIM_KAKOY, YA_ZA_RULEM,
            NOVOE_IMYA, GOLOS_VKL, GOLOS_VYKL,
            SMENA_START, SMENA_STOP, SMENA_PAUZA, SMENA_DALSHE, SMENA_SKOLKO,
            RABOTA_NOVAYA, RABOTA_KAK, ZASELENIE)
        // Whole-phrase matches only; a pattern found inside a longer dictation does not count.
        if (osnovnye.any { it.matches(s) }) return true
        // Extra patterns from KomandyDop.VSE count as commands too.
        if (KomandyDop.VSE.any { it.matches(s) }) return true
        // Any phrase Pisma can parse as a message request is a command.
        if (Pisma.razobrat(s) != null) return true
        // A "что …" phrase counts only up to seven words; longer phrases starting with "что" stay
        // dictation.
        if (CHTO.matches(s) && s.split(" ").size <= 7) return true
        // Shopping phrases are recognized by Pokupki.
        if (Pokupki.etoPokupki(s)) return true
        // Фраза с непустым содержимым для раздела, кроме «dela», — тоже команда.
        val razdel = Razdely.razdel(s)
        // Razdely.razdel gives a (section, content) pair. Content for any section other than
        // "dela" makes a command; the tasks section alone does not.
        if (razdel != null && razdel.first != "dela" && razdel.second.isNotEmpty()) return true
        // Everything else is free text for a new task or a note.
        return false
    }

    /**
     * Выполнить разобранное намерение. null — не в нашу компетенцию.
     *
     * [sokhranyatDela]: если false, фраза, не похожая на команду,
     * не разбирается вовсе.
     */
    fun vypolnit(c: Context, fraza: String, sokhranyatDela: Boolean,
                 seychas: LocalDateTime = LocalDateTime.now()): Otvet? {
        // With sokhranyatDela false, a non-command returns null without calling ponyat, so nothing
        // is saved as a task.
        if (!sokhranyatDela && !etoKomanda(fraza)) return null

        // ponyat returns null for blank input and when a matcher leaves the phrase unhandled.
        val plan = ponyat(c, fraza, seychas) ?: return null
        // Runs the plan's deystvie at once, with no confirmation. Without one, the opisanie text
        // itself is the answer. The answer is stored in posledneeSkazannoe for "повтори".
        return (plan.deystvie?.let { it() } ?: Otvet(plan.opisanie)).also { posledneeSkazannoe = it.tekst }
    }

    /**
     * Номер дела из фразы: «2», «2го», «второе», «пункт 2».
     * null — если номера нет.
     */
    fun nomer(chto: String): Int? {
        // The trims and prefix removals turn "пункт 2" into "2" and "вторую задачу" into "вторую".
        val s = chto.trim()
            .removePrefix("в ").removePrefix("задачу ").removePrefix("задача ")
            .removePrefix("дело ").removePrefix("пункт ")
            .removePrefix("номер ").removePrefix("под номером ")
            .trim()
            .replace(Regex("\\s+(дело|дела|задачу|задача|задачи|пункт|по списку|из списка)$"), "")
            .trim()
        // «2го», «3ю»
        Regex("^(\\d{1,2})(го|ю|я|е|й)?$").matchEntire(s)?.let { return it.groupValues[1].toInt() }
        val chislo = Regex("^(\\d{1,2})$")
        // A bare number is taken as is.
        return if (s.matches(chislo)) s.toInt()
        else {
            // Порядковое словом: «второе», «третью».
            val slova = s.split(" ")
            // An empty string split on spaces yields one empty word, which matches no stem below
            // and gives null.
            val pervoe = slova.firstOrNull() ?: return null
            // Three or more words mean a title, not a position.
            if (slova.size > 2) return null   // «выброси пакеты два» — не номер
            // The word must start with a stem and be at most three letters longer: "вторую" (6 ≤
            // 4+3) gives 2, "третьего" (8 > 4+3) and "пятница" (7 > 3+3) give null.
            PORYADOK.entries.find { (k, _) -> pervoe.startsWith(k) && pervoe.length <= k.length + 3 }?.value
        }
    }

    /**
     * Resolves a spoken reference in three steps: a pronoun, then a list position, then title
     * stems.
     */
    fun nayti(b: Baza, chto: String, segodnya: LocalDate): Delo? {
        // Outer spaces are trimmed; the pronoun pattern must then match the whole string.
        val s = chto.trim()
        // «это/его/последнюю» — то, к чему обращались только что.
        if (s.matches(Regex("^(последн\\S*|только что\\S*|ее|его|это)( задачу| дело)?$"))) {
            // The last touched task wins; if it no longer exists in Baza, the last id of the read
            // list is used.
            posledneeId?.let { id -> b.delo(id)?.let { return it } }
            // Falls back to the last item read aloud, even if the whole list was read.
            posledniySpisok.lastOrNull()?.let { return b.delo(it) }
            // A pronoun with nothing remembered gives null, not a title search.
            return null
        }
        // «второе» — из показанного списка.
        nomer(s)?.let { n ->
            return posledniySpisok.getOrNull(n - 1)?.let { b.delo(it) }
        }

        // Иначе — по общим основам слов среди дел от недели назад до двух месяцев вперёд.
        val osnovy = naytiOsnovy(s)
        // A reference made only of short or filler words has no stems and finds nothing.
        if (osnovy.isEmpty()) return null
        // The search window runs from a week ago to sixty days ahead.
        val nedelyaNazad = segodnya.minusDays(7)
        // Tasks outside this window are never matched by title.
        val cherez60Dney = segodnya.plusDays(60)
        // The most shared stems win, then the shorter title, then the later date from dataKogda
        // (the negated epoch day puts later dates first). "позвонить маме" shares {позво, маме}
        // with "Позвонить маме вечером" and scores 2.
        return b.zaDni(nedelyaNazad, cherez60Dney)
            .map { d -> d to (naytiOsnovy(d.tekst) intersect osnovy).size }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Delo, Int>> { it.second }
                .thenBy { it.first.tekst.length }
                .thenBy { kotoraya -> -kotoraya.first.dataKogda(segodnya).toEpochDay() })
            .firstOrNull()?.first
    }

    /** Основы слов для сопоставления: обрезанное окончание. */
    private fun naytiOsnovy(s: String): Set<String> =
        s.lowercase().replace("ё", "е").split(Regex("[^\\p{L}\\d]+"))
            .filter { it.length >= 3 && it !in setOf("задачу", "задача", "дело", "про", "насчет") }
            .map { it.take(5) }
            .toSet()

    /**
     * Like naytiOsnovy but without the filler word list: every word of three or more letters gives
     * its first five letters.
     */
    private fun naytiPrivychkuOsnovy(s: String): Set<String> =
        s.lowercase().replace("ё", "е").split(Regex("[^\\p{L}\\d]+"))
            .filter { it.length >= 3 }     // короткие слова не в счёт
            .map { it.take(5) }
            .toSet()


    /* ───────────────────── привычки ───────────────────── */

    fun naytiPrivychku(b: Baza, chto: String): Privychka? {
        // Stems of the spoken phrase, compared with the stems of each habit's name.
        val koren = naytiPrivychkuOsnovy(chto)
        // The habit with the most shared stems wins; on a tie maxByOrNull keeps the earlier one in
        // b.privychki order.
        return b.privychki()
            .map { p -> p to naytiPrivychkuOsnovy(p.nazvanie).intersect(koren).size }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    /* ───────────────────── дела по номеру / имени ───────────────────── */

    /** Ответ, когда дело не нашлось — ни по номеру, ни по названию. */
    private fun neNashla(chto: String): Plan {
        // The reply depends on whether the failed reference was a number.
        val n = nomer(chto)
        // A number with no list read yet asks the user to hear the list first; a number past the
        // end names the number.
        val v = if (n != null && posledniySpisok.isEmpty())
            "Сначала спросите «что на сегодня» — тогда смогу по номеру."
        else if (n != null)
            "В списке нет номера $n."
        else
            "Не нашла дело «$chto»."
        // The reply is only text; there is no action to confirm.
        return Plan(v, true)
    }

    /**
     * The task's name as spoken back in confirmations.
     */
    private fun imya(d: Delo): String {
        return d.tekst
    }

    /**
     * Forwards task phrases to an external tasks target. It works only when Svyaz.zarulem and
     * Svyaz.estDela both hold; otherwise the caller goes on with local handling.
     */
    private fun vDela(c: Context, t: String): Plan? {
        if (!Svyaz.zarulem(c)) return null
        if (!Svyaz.estDela(c)) return null
        // Only task phrases are forwarded: list, edit, habit and explicit task patterns, shopping,
        // or a section with content. Everything else returns null and is handled locally.
        if (listOf(CHTO, SDELANO, SNYAT, PERENOS, UDALIT, VERNI, DALSHE, PROSROCH, NEDELYA, DEN_ITOG, PRIVYCHKA_NOVAYA, PRIVYCHKI_KAK, YAVNO_DELO).none { it.matches(t) } && !Pokupki.etoPokupki(t) && Razdely.razdel(t).let { razdel -> razdel == null || razdel.second.isEmpty() }) return null
        // Expects Ukho.CELI to hold an entry tagged DELA; first throws NoSuchElementException if
        // none does.
        val delaCel = Ukho.CELI.first { it.tag == "DELA" }
        // The external target parses the phrase; the result says whether confirmation is needed.
        val s = Ukho.komanda(c, delaCel, t)
        // When no confirmation is needed, the target's text is the whole answer.
        if (!s.nuzhnoDa) return Plan(s.tekst, true)
        // A trailing "Верно?" or "Правильно?" is cut from the description; confirmation goes
        // through vybrana, which calls Ukho.podtverdit with the returned token.
        val v = s.tekst.replace(Regex("""\s*(Верно|Правильно)\?\s*$"""), "")
        return Plan(v, vybrana = { Otvet(Ukho.podtverdit(c, delaCel, s.token, true), true) })
    }

    /**
     * Tries the matchers from most to least specific and returns the first plan. Anything left
     * unmatched is saved as a new task by novoeDelo. The order matters because several patterns
     * accept the same phrase.
     */
    fun ponyat(c: Context, fraza: String, seychas: LocalDateTime = LocalDateTime.now()): Plan? {
        // Изменение найденного дела: план с подтверждением, действие над делом и ответ.
        // The edit handlers below call the member form (this.izmenenie), which also leaves an undo.
        fun izmenenie(baza: Baza, c: Context, delo: Delo, vopros: String, gotovo: String,
                      srazu: Boolean = false, deystvie: (Delo) -> Unit): Plan =
            Plan(vopros, komanda = {
                deystvie(delo)
                baza.delo(delo.id)?.let { if (!it.sdelano) Napominaniya.dlyaDela(c, it) }
                Otvet(gotovo, true)
            }, chitatVsluhSrazu = srazu)

        // A Baza handle is opened for each phrase; all branches below share it.
        val baza = Baza(c)
        // All matching below uses the normalized text; a few branches go back to the raw fraza for
        // texts that should keep commas or punctuation.
        val s = podgotovit(fraza)
        val date = seychas.toLocalDate()
        // Blank input returns null; nothing later handles it.
        if (s.isBlank()) return null
        // Cleared before any matcher runs.
        poslednyayaRazdel = null

        // Turning the voice back on is checked before every other matcher.
        if (Stop.etoVklyuchitGolos(s)) return Plan("Включить голос", komanda = { Stop.snyat(c); Otvet("Голос включён. Снова буду говорить об оповещениях.", true)
        }, chitatVsluhSrazu = true)

        // The optional module comes first, then KomandyDop, then forwarding to the external tasks
        // target; any of them can take the phrase before the built-in patterns.
        dopKomandy?.ponyat(c, s, seychas)?.let { return it }
        // KomandyDop gets the shared Baza and the normalized phrase.
        KomandyDop.ponyat(c, baza, s, seychas)?.let { return it }
        // vDela returns null unless both Svyaz checks pass and the phrase looks like a task
        // request.
        vDela(c, s)?.let { return it }

        // The shift commands come before the general patterns; each plan runs SvobodnyyGrafik on
        // confirmation.
        if (SMENA_START.matches(s)) return Plan("Начать смену", komanda = {
            Otvet(SvobodnyyGrafik.nachat(c, baza), true)
        }, chitatVsluhSrazu = true)
        // Ends the shift on confirmation and speaks the result.
        if (SMENA_STOP.matches(s)) return Plan("Закончить смену", komanda = {
            Otvet(SvobodnyyGrafik.zakonchit(c, baza), true)
        }, chitatVsluhSrazu = true)
        // The break plan needs only Baza, no Context.
        if (SMENA_PAUZA.matches(s)) return Plan("Перерыв", komanda = {
            Otvet(SvobodnyyGrafik.pereryv(baza), true)
        }, chitatVsluhSrazu = true)
        // The continue pattern counts only during a shift, because it includes everyday words like
        // "дальше".
        if (SMENA_DALSHE.matches(s) && tekushchayaSmena(baza) != null) return Plan("Продолжить", komanda = {
            Otvet(SvobodnyyGrafik.prodolzhit(baza), true)
        }, chitatVsluhSrazu = true)
        // The tail, such as "сегодня", goes to SvobodnyyGrafik.skolko with today's date.
        SMENA_SKOLKO.matchEntire(s)?.let { m ->
            return Plan(SvobodnyyGrafik.skolko(c, baza, m.groupValues[2], date), true)
        }

        // Group 2 is the task, with its first letter capitalized for both the confirmation and the
        // record.
        RABOTA_NOVAYA.matchEntire(s)?.let { m ->
            val zadacha = m.groupValues[2].trim().replaceFirstChar { it.uppercase() }
            // The task is saved only when the plan runs.
            return Plan("Задача по работе: «$zadacha»", komanda = {
                Rabota.dobavit(c, baza, zadacha)
                Otvet("Записала задачу по работе: $zadacha.", true)
            }, chitatVsluhSrazu = true)
        }
        // Answers with Rabota's summary; there is no action to confirm.
        if (RABOTA_KAK.matches(s)) {
            // Marks a personal conversation for these work branches.
            lichnyyRazgovor = true
            return Plan(Rabota.svodka(c, baza), true)
        }
        // The refresh needs Master to be linked; otherwise the user gets a hint.
        if (ZASELENIE.matches(s)) {
            lichnyyRazgovor = true
            // Without a link, only guidance is returned.
            if (!Master.svyazan(c)) return Plan("Заселяемость берётся из «Клинера»: подключите его во вкладке «Работа и график».", true)
            // On confirmation, Master.obnovit runs; when it returns null, the summary is read
            // instead.
            return Plan("Обновляю заселяемость", komanda = {
                Otvet(Master.obnovit(c) ?: Master.svodka(c, true))
            }, chitatVsluhSrazu = true)
        }

        // Cleared again before Razdely, so only Razdely decides its value for this phrase.
        poslednyayaRazdel = null
        // Razdely gets the plain form and a form with standalone commas, for list splitting.
        Razdely.ponyat(c, baza, s, podgotovit(fraza, true), seychas)?.let { return it }

        // Ответ с текстом сообщения: принимаем его 90 секунд, если это не новая команда.
        zhdemTekst?.let { (zapros, t) ->
            zhdemTekst = null; lichnyyRazgovor = true
            // 90_000 ms is the window; a reply after 100 seconds is parsed as a new phrase.
            if (System.currentTimeMillis() - t < 90_000 && !etoKomanda(fraza)) {
                // The raw fraza is used, with only the assistant's name removed, so punctuation
                // and ё stay in the sent text.
                return planOtpravki(c, zapros, Pomoshchnik.ubratObrashchenie(fraza.trim()).trim())
            }
        }

        // A message request returns here in every case: it asks for the recipient, waits for the
        // text, or plans the send.
        Pisma.razobrat(s)?.let { zapros ->
            lichnyyRazgovor = true
            // With no recipient, the user is asked and no pending state is kept.
            if (zapros.komu.isBlank()) return Plan("Кому написать ${zapros.kuda.nazvanie}? " +
                "Скажите, например: отправь сообщение Карине ${zapros.kuda.nazvanie}.", true)
            // With no text, the request is stored with the current time and the next phrase fills
            // it in.
            if (zapros.tekst.isBlank()) {
                // The timestamp is checked against the 90-second window on the next call.
                zhdemTekst = zapros to System.currentTimeMillis()
                return Plan("Что написать ${zapros.kuda.nazvanie}?", true)
            }
            // Both recipient and text are present, so the send plan is built at once.
            return planOtpravki(c, zapros, zapros.tekst)
        }

        // Undo goes through a confirmed plan; vernut runs only when the plan's action runs.
        if (VERNI.matches(s)) return Plan("Отменить последнее действие", komanda = { Otvet(vernut(), true) }, chitatVsluhSrazu = true)

        // Repeats the last answer stored by vypolnit; when it is empty, a fixed reply is given.
        if (POVTORI.matches(s)) return Plan(posledneeSkazannoe.ifEmpty { "Я ещё ничего не говорила." }, true)
        // While Svyaz.zarulem holds, help describes modes and messaging; otherwise the shorter
        // task-oriented list below is read.
        if (POMOSH.matches(s) && Svyaz.zarulem(c)) return Plan("Умею так. Режимы: «режим водителя», «режим такси», " +
            "«режим встреча», выключить — «выключи режим». В режиме читаю входящие из MAX, Телеграма, ВК, Ватсапа и СМС: " +
            "спрошу «Прочитать?», потом «Ответить?». Написать: «напиши в телеграм Карине, что задержусь». " +
            "Ещё: громче, тише, который час, голосовой режим. Задачу передам в «Дела»: «запиши задачу» и что сделать. " +
            "Весь список — в приложении, кнопка «Что можно сказать».", true)
        // The general help text names the tasks screen through Ukho.nazvanie.
        if (POMOSH.matches(s)) return Plan(
            "Можно сказать: что на сегодня; что дальше; поставь задачу; отметь вторую; удали вторую; " +
            "перенеси вторую на завтра; измени время у второй; напомни про вторую за час; отмени. " +
            "Весь список — в приложении: на экране «${Ukho.nazvanie(c)}» кнопка «Что можно сказать».", true)
        // A thank-you gets a short reply.
        if (SPASIBO.matches(s)) return Plan("Пожалуйста!", true)
        // Turning off listening writes Sluh.VYKL on confirmation; the reply says how to turn it
        // back on.
        if (ZAMOLCHI.matches(s)) return Plan("Выключаю прослушивание. Включить снова — в настройках приложения.",
            komanda = {
                Sluh.zapisat(c, Sluh.VYKL)
                Otvet("Выключила. Включить — в настройках приложения «${Ukho.nazvanie(c)}».")
        }, chitatVsluhSrazu = true)

        // When Svyaz.estZarulem holds, every mode and voice-mode phrase gets this redirect, and
        // the handlers below never see it.
        if (Svyaz.estZarulem(c) && (GOLOS_VYKL.matches(s) || GOLOS_VKL.matches(s) || REZHIM_VYKL.matches(s)
                || REZHIM_KAKOY.matches(s) || YA_ZA_RULEM.matches(s) || REZHIM.matches(s)))
            return Plan("Режимы и чтение сообщений теперь в приложении «За рулём» — откройте его или позовите его помощника.", true)

        // The kodovoe phrase from Rezhimy also turns voice mode off, not just GOLOS_VYKL.
        if (GOLOS_VYKL.matches(s) || Rezhimy.etoKodovoe(c, s)) return Plan("Выключить голосовой режим", komanda = {
            val golosovoy = Rezhimy.golosovoy(c)
            Rezhimy.zapisatGolosovoy(c, false)
            Otvet(if (golosovoy) "Голосовой режим выключен." else "Голосовой режим и так выключен.")
        }, chitatVsluhSrazu = true)
        // Turning voice mode on adds a hint when access to notifications is missing.
        if (GOLOS_VKL.matches(s)) return Plan("Голосовой режим", komanda = {
            Rezhimy.zapisatGolosovoy(c, true)
            Otvet("Голосовой режим включён: сообщения от людей читаю сразу и сразу слушаю ответ. " +
                "Выключить — скажите «${Rezhimy.kodovoe(c)}»." + (if (!Rezhimy.dostupKUvedomleniyam(c))
                " Но сначала разрешите читать сообщения: ${Svyaz.gdeNastroit(c)}." else ""))
        }, chitatVsluhSrazu = true)
        // Checked before REZHIM so that "режим такси выключи" switches off instead of looking up a
        // mode named "такси выключи".
        REZHIM_VYKL.matchEntire(s)?.let { m ->
            return Plan("Выключить режим", komanda = { Otvet(vyklyuchitRezhim(c, m)) }, chitatVsluhSrazu = true)
        }
        // Lists the active mode and every available mode name.
        if (REZHIM_KAKOY.matches(s)) {
            // With no active mode, the reply calls it the normal mode.
            val tekushchiy = Rezhimy.aktivnyy(c)?.let { "Сейчас режим «${it.nazvanie}». " } ?: "Сейчас обычный режим. "
            return Plan(tekushchiy + "Есть: " + Rezhimy.spisok(c).joinToString(", ") { it.nazvanie } + ".", true)
        }
        // Either the "za_rulem" mode or the one found by the name in group 2; null when none is
        // found.
        val rezhim = if (YA_ZA_RULEM.matches(s)) Rezhimy.spisok(c).firstOrNull { it.id == "za_rulem" }
            else REZHIM.matchEntire(s)?.let { Rezhimy.nayti(c, it.groupValues[2]) }
        // A found mode is switched on only when the plan runs.
        if (rezhim != null) return Plan("Режим «${rezhim.nazvanie}»", komanda = { Rezhimy.vklyuchit(c, rezhim)
            Otvet(Rezhimy.opisanie(c, rezhim))
        }, chitatVsluhSrazu = true)
        // An unknown mode name of up to three words gets a list of the known modes. A longer name
        // falls through and may become a task.
        REZHIM.matchEntire(s)?.let { m ->
            if (m.groupValues[2].split(" ").size <= 3) {
                val v = m.groupValues[2]
                val est = Rezhimy.spisok(c).joinToString(", ") { it.nazvanie }
                val iskat = if (Svyaz.zarulem(c)) "«За рулём», раздел «Режимы»." else "Помощник, Режимы."
                return Plan("Не знаю режима «$v». Есть: $est. Свой режим можно добавить в приложении: $iskat", true)
            }
        }

        // Group 3 is the new name, a single word of letters and hyphens, capitalized before
        // saving.
        NOVOE_IMYA.matchEntire(s)?.let { m ->
            val imya = m.groupValues[3].replaceFirstChar { it.uppercase() }
            // Pomoshchnik.zapisatIzRazgovora gives the name actually set, or null when the change
            // fails.
            return Plan("Теперь меня зовут «$imya»", komanda = {
                val tot = Pomoshchnik.zapisatIzRazgovora(c, imya)
                Otvet(tot?.let { "Хорошо, теперь меня зовут $it. Зовите: $it." } ?: "Не получилось сменить имя.")
            })
        }

        // Checked before FOKUS, which would otherwise read "фокус хватит" as a focus with the task
        // "хватит".
        if (FOKUS_STOP.matchEntire(s) != null) return Plan("Выключить фокус", komanda = {
            MostDannye.konchitFokus(c)
            Otvet("Фокус закончен. ${Profil.ty("Ты молодец", "Вы молодец")}!")
        }, chitatVsluhSrazu = true)
        // Groups: 5 holds minutes, 6 holds hours, 4 holds the word duration, 7 the rest. "полтора
        // часа фокуса на отчет" gives 90 minutes and the task "отчет"; with nothing said, the
        // length is 60.
        FOKUS.matchEntire(s)?.let { m ->
            val minuty = when {
                m.groupValues[5].isNotEmpty() -> m.groupValues[5].toInt()
                m.groupValues[6].isNotEmpty() -> m.groupValues[6].toInt() * 60
                m.groupValues[4].contains("полчаса") -> 30
                m.groupValues[4].contains("полтора") -> 90
                m.groupValues[4].contains("два часа") -> 2 * 60
                else -> 60
            }.coerceIn(5, 240)
            // "на отчет" becomes "отчет"; for plain "фокус" the task is empty.
            val zadacha = m.groupValues[7].trim().removePrefix("на ").trim()
            // The end time is the plan's start time plus the length, with seconds and nanos zeroed
            // so it prints as HH:mm.
            return Plan("Час фокуса: $minuty минут", komanda = {
                MostDannye.nachatFokus(c, minuty, zadacha, seychas)
                Otvet("Фокус на ${Slova.minut(minuty)}." + if (Podpis.oazisNastoyashchiy(c))
                    " Ленты закрыты до ${seychas.plusMinutes(minuty.toLong()).toLocalTime().withSecond(0).withNano(0)}."
                    else " Чтобы ленты правда закрылись, поставьте Оазис.")
            }, chitatVsluhSrazu = true)
        }

        // The weekly summary is built by Podtalkivanie for the current date.
        if (NEDELYA.matchEntire(s) != null)
            return Plan(Podtalkivanie.itogNedeliGolosom(c, date), true)
        // Counts every task dated today: three done out of five reads "Сегодня сделано 3 из 5."
        DEN_ITOG.matchEntire(s)?.let {
            // Done tasks are included, unlike in spisok.
            val dela = baza.zaDni(date, date)
            val sdelano = dela.count { it.sdelano }
            // With no tasks today, the count sentence is replaced by "Сегодня дел не было."
            val itog = if (dela.isEmpty()) "Сегодня дел не было." else
                "Сегодня сделано $sdelano из ${dela.size}."
            // The line from OazisStat is added only when it is not empty.
            return Plan(itog + OazisStat.strokaDnya(c).let { if (it.isEmpty()) "" else " $it" }, true)
        }

        // Чужие дела читаем только с разрешения их владельца.
        Prostranstvo.chiyVopros(c, s)?.let { (u, vstal) ->
            if (u.id !in Prostranstvo.mneRazreshili(c))
                // The verb gets a feminine ending when the name ends in "а" or "я".
                return Plan("${u.imya} не открыл${if (u.imya.endsWith("а") || u.imya.endsWith("я")) "а" else ""} " +
                    "вам свои дела.", true)
            // Prostranstvo.rod gives the form of the name used after "У".
            val r = Prostranstvo.rod(u.imya)
            // spisok filters by the other person's id and replaces the remembered list, so
            // "вторую" next refers to their second task.
            val dela = spisok(baza, " $vstal ", date, u.id).replaceFirstChar { it.lowercase() }
            // The answer starts with "У" and the person's name in the form from Prostranstvo.rod.
            return Plan("У $r: $dela", true)
        }

        // The recipient parse is stored in posledneeKomu, which sokhranit uses later when a draft
        // is saved.
        val komu = Prostranstvo.razobratKomu(c, s).also { posledneeKomu = it }
        // Pokupki gets the text with the recipient removed, in a plain form and in a form that
        // keeps commas.
        Pokupki.ponyat(c, baza, komu.tekst, Prostranstvo.razobratKomu(c, podgotovit(fraza, true)).tekst, komu)?.let { return it }

        // The next upcoming task; dalshe also remembers it for "отметь первую".
        if (DALSHE.matchEntire(s) != null) return Plan(dalshe(baza, seychas), true)

        // Question phrases are routed by topic below, before the list patterns.
        val voprosniy = VOPROS.containsMatchIn(s)
        // A question about habits, unless it is really a request for a new habit.
        if (voprosniy && s.contains("привычк") && PRIVYCHKA_NOVAYA.matchEntire(s) == null) return otvetPoPrivychkam(baza, date)
        // A schedule question that SMENA did not catch gets an answer; the whole phrase serves as
        // both question and tail.
        if (voprosniy && s.contains(Regex("график|смен|выходн")) && SMENA.matchEntire(s) == null) return Plan(otvetPoSmenam(baza, s, " $s ", date), true)
        // A short question mentioning tasks reads the list for the day named in it.
        if (voprosniy && CHTO.matchEntire(s) == null && s.split(" ").size <= 7 &&
            s.contains(Regex("(^|\\s)(дела|дел|задачи|задач|планы|делам)(\\s|$)"))) {
            return Plan(spisok(baza, " $s ", date), true)
        }

        // Длинная фраза на «что …» — не вопрос о делах, а диктовка.
        CHTO.matchEntire(s)?.takeIf { s.split(" ").size <= 8 }
            ?.let { return Plan(spisok(baza, it.value, date), true) }
        // Overdue tasks come before the habit, start-here and new-habit patterns.
        if (PROSROCH.matchEntire(s) != null) return Plan(prosrocheno(baza, date), true)
        // Only reached when the earlier question checks did not already answer.
        if (PRIVYCHKI_KAK.matchEntire(s) != null) return otvetPoPrivychkam(baza, date)

        // Picks from today's tasks only.
        S_CHEGO.matchEntire(s)?.let {
            val spisok = baza.zaDni(date, date)
            // Without a suggested easy start, there is nothing to do today.
            val legkoe = Podtalkivanie.skemNachat(spisok) ?: return Plan("На сегодня дел нет. Можно отдохнуть!", true)
            // The main task is named only when it differs from the easy one.
            val glavnoe = Podtalkivanie.glavnoe(spisok)
            return Plan("Начните с малого: ${legkoe.tekst}." +
                if (glavnoe != null && glavnoe.id != legkoe.id) " А главное сегодня — ${glavnoe.tekst}." else "", true)
        }

        // New habits go to the other app when PrivychkiPereezd.vOazise holds; otherwise the
        // frequency is taken from the text.
        PRIVYCHKA_NOVAYA.matchEntire(s)?.let {
            if (PrivychkiPereezd.vOazise(c))
                return Plan("Привычки теперь в «Оазисе» — заведите её там, на экране «Привычки».", true)
            // The text is padded with spaces so the frequency patterns below can require a space
            // on each side.
            var snachala = " ${it.groupValues[2]} "
            // Seven times a week means daily.
            var raz = 7
            // "каждый день" or "ежедневно" is removed and leaves the count at 7.
            Regex("\\s(каждый день|ежедневно)\\s").find(snachala)?.let { snachala = snachala.replace(it.value, " ") }
            // "3 раза в неделю" sets 3 and is removed from the text.
            Regex("\\s(\\d) раз\\S* в неделю\\s").find(snachala)?.let { raz = it.groupValues[1].toInt(); snachala = snachala.replace(it.value, " ") }
            // Plain "раз в неделю" sets 1.
            Regex("\\sраз в неделю\\s").find(snachala)?.let { raz = 1; snachala = snachala.replace(it.value, " ") }
            // The rest is parsed as a task, so "зарядка в 7" yields a time.
            val d = Razbor.razobrat("дело" + snachala, seychas).filterIsInstance<Zapis.D>().firstOrNull()
            // The parsed title is used unless it is just "Дело"; otherwise the trimmed text stays
            // the name.
            val nazv = (d?.tekst?.takeUnless { it == "Дело" } ?: snachala.trim())
                .removePrefix("Дело ").trim().replaceFirstChar { it.uppercase() }
            // With no time given, the reminder is set to 19:00.
            val vr = d?.vremya ?: "19:00"
            // Seven or more times reads as daily, otherwise "<n> раз в неделю".
            val chto = (if (raz >= 7) "каждый день" else "${Slova.raz(raz)} в неделю")
            // The reminder time is spoken in words.
            val chasy = vr?.let { ", напоминать в ${vremyaSlovami(it)}" }.orEmpty()
            // On confirmation the habit is saved in Baza and also written through Pereezd.
            return Plan("Новая привычка: $nazv, $chto$chasy", komanda = {
                val id = baza.dobavitPrivychku(nazv, raz, vr, CVET_PRIVYCHKI)
                Pereezd.zapisat(c, id, raz, vr, null, null)
                Otvet("Записала привычку «$nazv» — $chto. Отметки и часы — на экране «Привычки».", true)
            })
        }

        // Group 1 is the question, group 2 the tail with day words.
        SMENA.matchEntire(s)?.let { return Plan(otvetPoSmenam(baza, it.groupValues[1], it.groupValues[2], date), true) }
        // A special date is saved only when the date parses.
        OSOBYY.matchEntire(s)?.let { m ->
            val tekst = m.groupValues[5].trim()
            // A title starting with "выполн", "сделан" or "готов" is skipped here. "отметь 2го
            // выполненным" then falls to SDELANO and is read as marking task 2 done.
            if (!Regex("^(выполн|сделан|готов)").containsMatchIn(tekst)) {
                // The date text is wrapped as "дело на …" so Razbor returns a dated task.
                val r = Razbor.razobrat("дело на ${m.groupValues[2]}", seychas).firstOrNull() as? Zapis.D
                // No parsed day means the date was not understood.
                val den = r?.den
                if (den != null) {
                    // The colour is the first palette entry whose name starts with the stem;
                    // without a stem the first palette colour is used.
                    val pal = PALITRA.firstOrNull { (a, _) ->
                        m.groupValues[7].isNotEmpty() && a.replace("ё", "е").startsWith(m.groupValues[7]) }?.second
                        ?: PALITRA.first().second
                    // The title is capitalized.
                    val imya = tekst.replaceFirstChar { it.uppercase() }
                    // Birthdays, anniversaries, jubilees and weddings repeat every year.
                    val povtor = Regex("(рождени|годовщин|юбилей|свадьб)").containsMatchIn(tekst)
                    // substringAfter(", ") drops a "завтра, " prefix; without a comma, the whole
                    // date string is kept.
                    return Plan("Отметить ${kogdaSlovami(den, null).substringAfter(", ")}: $imya" + if (povtor) ", каждый год" else "", komanda = {
                        val id = baza.dobavitOsobyy(den, imya, pal, povtor)
                        otkat = { baza.udalitOsobyy(id); "Убрала отметку «$imya»." }
                        Otvet("Отметила: $imya" + if (povtor) ", буду показывать каждый год." else ".", true)
                    }, chitatVsluhSrazu = true)
                }
                // A special date is only saved when the day parses.
                return Plan("Не поняла дату.", true)
            }
        }
        // Group 3 is the wake-up time; an empty one leads to the question below.
        BUDILNIK.matchEntire(s)?.let {
            // Any "в" or "на" is removed and a single "в " put in front, so "на 7" and "в 7" parse
            // the same.
            val r = Razbor.razobrat("в " + it.groupValues[3].removePrefix("в ").removePrefix("на "), seychas).firstOrNull() as? Zapis.D
            // A parse without a time leads to the question below.
            val vt = r?.vremya
            if (r != null && vt != null) {
                // For an ambiguous hour the morning is chosen: if the parser gives 19:00 for "в
                // 7", the alarm is set for 07:00.
                var t = LocalTime.parse(vt); if (r.dvusmyslenno && t.hour >= 12) t = t.minusHours(12)
                // A time that is not after the current moment moves to the next day: asked at
                // 08:00 for 07:00, it rings tomorrow.
                var kogda = r.den; if (!LocalDateTime.of(kogda, t).isAfter(seychas)) kogda = kogda.plusDays(1)
                // Zero-padded HH:mm, the form that Baza and vremyaSlovami use.
                val vremya = String.format("%02d:%02d", t.hour, t.minute)
                // The alarm is saved only when the plan runs.
                return Plan("Будильник " + kogdaSlovami(kogda, vremya), komanda = { otvetBudilnika(baza, vremya, kogda, c) })
            }
            // Reached when no time could be parsed.
            return Plan("Во сколько разбудить? Скажите, например: разбуди меня в семь.", true)
        }
        // Таймер — важное дело со звонком через заданное число минут.
        TAYMER.matchEntire(s)?.let { tm ->
            val dlitelnost = Regex("(\\d+)\\s*(минут|мин|час|секунд)").find(tm.groupValues[3])
                ?: return Plan("На сколько поставить таймер?", true)
            // Durations are turned into minutes: "2 часа" gives 120. Seconds are divided by 60 and
            // rounded down, but kept at least 1, so "90 секунд" and "30 секунд" both give 1.
            val minuty = if (dlitelnost.groupValues[2].startsWith("час")) dlitelnost.groupValues[1].toLong() * 60
                else if (dlitelnost.groupValues[2].startsWith("секунд")) (dlitelnost.groupValues[1].toLong() / 60).coerceAtLeast(1)
                else dlitelnost.groupValues[1].toLong()
            // The timer is saved as a one-time task with the important flag at the end time. Its
            // undo removes the task and its reminder.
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

        // Changing the time keeps every other field. A reference nayti cannot resolve gets the
        // neNashla reply.
        VREMYA.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[3], date) ?: return neNashla(m.groupValues[3])
            // The parser result's time is used; a reply without a time falls to "Не поняла
            // время.".
            vremyaIzOtveta("в " + m.groupValues[4].removePrefix("в "), seychas)?.first?.let { t ->
                return this.izmenenie(baza, c, d, "Время у «${imya(d)}» — ${vremyaSlovami(t)}", "Готово: «${imya(d)}» в ${vremyaSlovami(t)}.") {
                    // The positional izmenit call passes each current field unchanged except the
                    // time.
                    baza.izmenit(it.id, it.tekst, it.den, t, it.povtor, it.zaMinut, it.vazhnoe)
                }
            }
            // Reached when the reply had no time.
            return Plan("Не поняла время.", true)
        }
        // Group 2 is the task, group 3 the "за …" offsets.
        ZARANEE.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            // May hold several offsets; empty when nothing parsed.
            val minutyZaranee = zaraneeSpisok(m.groupValues[3])
            // With no offset the task is left unchanged.
            if (minutyZaranee.isEmpty()) return Plan("Не поняла, за сколько напомнить.", true)
            // Each offset is spoken, joined with commas: "за час, за 10 минут".
            val slova = minutyZaranee.joinToString(", ") { zaSlovami(it) }
            // srazu = true is passed for this edit, as for the note, important, unmark and done
            // edits.
            return this.izmenenie(baza, c, d, "Напомнить про «${imya(d)}» $slova",
                "Напомню про «${imya(d)}» $slova.", srazu = true) {
                // The largest offset goes into zaMinut and all of them into zaSpisok; if the
                // parser gives [60, 10], zaMinut is 60.
                baza.izmenit(it.id, it.tekst, it.den, it.vremya, it.povtor, minutyZaranee.maxOrNull(), it.vazhnoe, zaSpisok = minutyZaranee)
                // The reminders are set again right after the edit.
                baza.delo(it.id)?.let { nov -> Napominaniya.dlyaDela(c, nov) }
            }
        }
        // Group 4 is the one-word task reference, group 7 the note.
        ZAMETKA.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[4], date) ?: return neNashla(m.groupValues[4])
            // The note's first letter is capitalized.
            val zametka = m.groupValues[7].trim().replaceFirstChar { it.uppercase() }
            // The note is passed as the extra eighth argument; the other fields stay.
            return this.izmenenie(baza, c, d, "Пояснение к «${imya(d)}»: $zametka",
                "Добавила пояснение к «${imya(d)}».", srazu = true) { baza.izmenit(it.id, it.tekst, it.den, it.vremya, it.povtor, it.zaMinut, it.vazhnoe, zametka) }
        }
        // "срочн…" and "важн…" lead to different edits of the same task.
        VAZHNOE.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            // Urgent means due today; the important flag stays as it was.
            if (m.groupValues[3].startsWith("срочн")) {
                // The date of the plan, not the date at execution, sets the new day.
                val segodnya = date
                return this.izmenenie(baza, c, d, "Сделать срочным «${imya(d)}» — на сегодня", "«${imya(d)}» — на сегодня.", srazu = true) {
                    // Only the day changes.
                    baza.izmenit(it.id, it.tekst, segodnya.toString(), it.vremya, it.povtor, it.zaMinut, it.vazhnoe)
                }
            }
            // Important keeps the date and sets the flag to true.
            return this.izmenenie(baza, c, d, "Сделать важным «${imya(d)}»", "«${imya(d)}» теперь важное — позвоню как будильник.", srazu = true) {
                // The seventh positional argument is the important flag.
                baza.izmenit(it.id, it.tekst, it.den, it.vremya, it.povtor, it.zaMinut, true)
            }
        }
        // Group 4 is the new title, trimmed and capitalized.
        PEREIMENUY.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            // The first letter is capitalized.
            val tekst = m.groupValues[4].trim().replaceFirstChar { it.uppercase() }
            // This edit is confirmed, not marked srazu.
            return this.izmenenie(baza, c, d, "Переименовать «${imya(d)}» в «$tekst»", "Переименовала: «$tekst».") {
                // Only the title changes.
                baza.izmenit(it.id, tekst, it.den, it.vremya, it.povtor, it.zaMinut, it.vazhnoe)
            }
        }
        // Unmarking returns a done task to the open list through baza.vernut.
        SNYAT.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[3], date) ?: return neNashla(m.groupValues[3])
            // The izmenenie undo marks the task done again, because the captured copy was done.
            return this.izmenenie(baza, c, d, "Снять отметку с «${imya(d)}»", "Сняла отметку: «${imya(d)}» снова в работе.", srazu = true) {
                // baza.vernut clears the done mark on the task.
                baza.vernut(it.id)
            }
        }
        // Group 2 is the task, group 3 the new time phrase.
        PERENOS.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            // Only a dated parse counts; otherwise the user is told the date was not understood.
            val z = Razbor.razobrat(m.groupValues[3], seychas).firstOrNull() as? Zapis.D
                ?: return Plan("Не поняла, на когда перенести.", true)
            // The old time is kept when the new phrase has none: "перенеси вторую на завтра" keeps
            // 10:00.
            val vremya = z.vremya ?: d.vremya; val kak = kogdaSlovami(z.den, vremya)
            // The spoken text uses the new day and the time that will be kept.
            return this.izmenenie(baza, c, d, "Перенести «${imya(d)}» на $kak", "Перенесла «${imya(d)}» на $kak.") {
                // izmenitDenIVremya writes the parsed day and the chosen time.
                izmenitDenIVremya(baza, z, vremya, it)
            }
        }
        // The task must be found first; udalitDelo runs only on confirmation.
        UDALIT.matchEntire(s)?.let { m ->
            val d = nayti(baza, m.groupValues[2], date) ?: return neNashla(m.groupValues[2])
            // udalitDelo removes the reminder first and leaves an undo for «отмени».
            return Plan("Удалить «${imya(d)}»", komanda = { udalitDelo(c, d, baza) })
        }

        // Verb-first phrases put the title in group 2, verb-last ones in group 5: "газон сделано"
        // gives "газон".
        SDELANO.matchEntire(s)?.let { m ->
            val nazv = if (m.groupValues[2].isNotEmpty()) m.groupValues[2] else m.groupValues[5]
            // A task is tried first, then a habit.
            val d = nayti(baza, nazv, date)
            // When no task is found, habits are tried in order: the other app, then a local habit,
            // then the not-found reply.
            if (d == null) {
                // With PrivychkiPereezd.vOazise the mark goes to the other app, and its reply or a
                // not-found message is spoken.
                if (PrivychkiPereezd.vOazise(c)) return Plan("Отметить привычку «$nazv» в Оазисе", komanda = {
                    val tekst = PrivychkiPereezd.otmetitVOazise(c, nazv)
                    Otvet(tekst ?: "Не нашла ни дела, ни привычки «$nazv».")
                }, chitatVsluhSrazu = true)
                // A local habit found by shared stems is marked for the plan's date.
                naytiPrivychku(baza, nazv)?.let { p ->
                    return Plan("Отметить привычку «${p.nazvanie}»", komanda = {
                        if (!Razdely.otmetitPrivychku(c, p, date)) Otvet("Не получилось.", false)
                        else Otvet("Отмечено: ${p.sdelano + 1} из ${Razdely.normaPrivychki(p)}. Молодец!", false)
                    }, chitatVsluhSrazu = true)
                }
                // Neither a task nor a habit was found.
                return neNashla(nazv)
            }
            // Marking done is confirmed and srazu; the undo restores the task's earlier done
            // state.
            return this.izmenenie(baza, c, d, "Отметить сделанным «${imya(d)}»", "Отметила: ${imya(d)}. Молодец!", srazu = true) {
                // The reminder is removed before the task is marked done.
                Napominaniya.snyat(c, it.id); baza.sdelano(it.id)
            }
        }

        // A leftover question opening gets a hint rather than being saved as a task.
        Regex("^(какие|какой|какая|каких|когда|сколько|покажи|скажи|расскажи|прочитай|что у меня|что у нас|что по|что на|что там)(\\s|$)")
            .containsMatchIn(s).let { if (it) return Plan("Не поняла вопрос. Можно спросить: что у меня сегодня, что завтра, как мои привычки, какая смена завтра.", true) }

        // While Svyaz.zarulem holds, nothing is saved locally; the reply depends on whether it was
        // a task request.
        if (Svyaz.zarulem(c)) return Plan(if (YAVNO_DELO.matches(s))
            "Задачи записывает приложение «Дела». Поставьте его — и я буду передавать задачи туда."
            else "Не поняла. Скажите «что ты умеешь» — перечислю команды.", true)

        // Остальное записываем новым делом.
        val tekst = if (komu.dlya == null && komu.vidimost == null) Pomoshchnik.ubratObrashchenie(fraza)
            else komu.tekst
        // Reached for everything unmatched. Without a recipient or visibility, the raw phrase
        // minus the name is parsed; otherwise komu.tekst, which comes from the normalized text.
        return novoeDelo(c, baza, tekst, seychas, komu)
    }

    // ============ ПРИВЫЧКИ ============

    private fun otvetPrivychki(
        baza: Baza, name: String, razVNedelyu: Int, vremya: String,
        context: Context, imyaTvoret: String,
    ): Otvet {
        // Adds the habit with the fixed habit colour; the returned id is kept for the undo.
        val id = baza.dobavitPrivychku(name, razVNedelyu, vremya, CVET_PRIVYCHKI)
        // Podtalkivanie.postavitVse(context) runs right after the habit is saved.
        Podtalkivanie.postavitVse(context)
        // The undo archives the habit and removes its schedule through Podtalkivanie.
        otkat = {
            baza.arkhivPrivychki(id)
            Podtalkivanie.snyatPrivychku(context, id)
            "Убрала привычку «$name»."
        }
        // The word for "mark" follows the ty/vy form from Profil.
        val podpis = Profil.ty("Отмечай", "Отмечайте")
        // The spoken example in the reply starts with the assistant's current name.
        val zov = Pomoshchnik.vyzov
        // The past-tense verb in the example matches the user's gender in Profil.
        val rod = if (Profil.pol == Profil.ZH) "сделала" else "сделал"
        // The habit name is lowercased inside the example phrase.
        val malymi = name.lowercase()
        // The reply tells the user the exact phrase for marking the habit.
        return Otvet(
            "Завела привычку «$name», $imyaTvoret. $podpis: «$zov, $rod $malymi».", true
        )
    }

    private fun otmetitPrivychkuOtvet(
        baza: Baza, p: Privychka, den: LocalDate?,
    ): Otvet {
        // den must not be null; den!! throws NullPointerException otherwise.
        baza.otmetitPrivychku(p.id, den!!)
        // The undo toggles the same day's mark through pereklyuchitPrivychku.
        otkat = {
            baza.pereklyuchitPrivychku(p.id, den)
            "Сняла отметку с «${p.nazvanie}»."
        }
        // Strength is computed after the mark is saved, so today's mark counts.
        val sila = "Сила привычки ${SilaPrivychki.procent(
            p, baza.otmetkiPrivychki(p.id), den
        )} процентов."
        // The reply names the habit and its strength.
        return Otvet("Отметила «${p.nazvanie}». $sila", true)
    }

    // ============ БУДИЛЬНИК ============

    private fun otvetBudilnika(
        baza: Baza,
        vremya: String?,
        data: LocalDate,
        context: Context,
    ): Otvet {
        // The alarm is saved as a one-time important task, like the timer.
        val id = baza.dobavit("⏰ Будильник", data.toString(), vremya, Povtor.NET, null, true)
        // Its reminder is set right after saving.
        baza.delo(id)?.let { Napominaniya.dlyaDela(context, it) }
        // The undo removes the task and cancels its reminder.
        otkat = {
            baza.udalit(id)
            Napominaniya.snyat(context, id)
            "Будильник убрала."
        }
        // The id is passed back with the answer.
        return Otvet("Разбужу ${kogdaSlovami(data, vremya)}.", true, listOf(id))
    }

    // ============ ПРАВКА ДЕЛ ============

    /** План правки дела; откат возвращает дело к прежнему виду. */
    private fun izmenenie(
        baza: Baza, context: Context, delo: Delo, vopros: String, gotovo: String,
        ostorozhno: Boolean = false, srazu: Boolean = false, pravka: (Delo) -> Unit,
    ): Plan = Plan(vopros, deystvie = {
        pravka(delo)
        baza.delo(delo.id)?.let { Napominaniya.dlyaDela(context, it) }
        otkat = {
            baza.izmenit(delo.id, delo.tekst, delo.den, delo.vremya, delo.povtor, delo.zaMinut, delo.vazhnoe,
                delo.zametka ?: "", delo.zaSpisok)
            if (delo.sdelano) baza.sdelano(delo.id) else baza.vernut(delo.id)
            baza.delo(delo.id)?.let { Napominaniya.dlyaDela(context, it) }
            "Вернула «${delo.tekst}» как было."
        }
        Otvet(gotovo, true)
    }, srazu = srazu, ostorozhno = ostorozhno)

    /** Добавляет напоминания за указанные минуты; без времени дело ставится на утренний час. */
    private fun dobavitNapominaniya(baza: Baza, context: Context, minuty: List<Int>, delo: Delo) {
        // Without a time, the task moves to the morning hour from Nastroyki ("07:00" if that is
        // 7). zaMinut is the largest new offset; minuty.max() throws NoSuchElementException on an
        // empty list.
        baza.izmenit(
            delo.id, delo.tekst, delo.den,
            delo.vremya ?: String.format("%02d:00", Nastroyki.utroChas(context)),
            delo.povtor, minuty.max(), delo.vazhnoe,
            zaSpisok = (delo.zaVse() + minuty).distinct(),
        )
    }

    /**
     * Only the date changes, through baza.perenesti.
     */
    private fun perenestiNaDen(baza: Baza, den: LocalDate, delo: Delo) {
        // Takes the ISO form of the date.
        baza.perenesti(delo.id, den.toString())
    }

    /**
     * The parsed day goes with the given time; a null time leaves the task without one.
     */
    private fun izmenitDenIVremya(baza: Baza, d: Zapis.D, vremya: String?, delo: Delo) {
        // Every other field is passed unchanged.
        baza.izmenit(delo.id, delo.tekst, d.den.toString(), vremya, delo.povtor, delo.zaMinut, delo.vazhnoe)
    }

    /**
     * Deletes a task and stores an undo that creates it again.
     */
    private fun udalitDelo(context: Context, delo: Delo, baza: Baza): Otvet {
        // The reminder is cancelled before the row is deleted.
        Napominaniya.snyat(context, delo.id)
        // The row is deleted after its reminder is cancelled.
        baza.udalit(delo.id)
        // Необязательный модуль: если его нет в сборке, ошибка просто глотается.
        runCatching {
            // Looks up the static method deloUdaleno(Context, long) on PpZapusk; runCatching
            // swallows any failure.
            Class.forName("ru.valrevia.dela.PpZapusk")
                .getMethod("deloUdaleno", Context::class.java, Long::class.javaPrimitiveType)
                .invoke(null, context, delo.id)
        }
        // The undo creates a new row, sets its reminder and puts the new id in place of the old
        // one in posledniySpisok.
        otkat = {
            val novoeId = baza.dobavit(delo.tekst, delo.den, delo.vremya, delo.povtor, delo.zaMinut, delo.vazhnoe)
            baza.delo(novoeId)?.let { Napominaniya.dlyaDela(context, it) }
            // Восстановленное дело получает новый id — подменяем его в последнем списке.
            posledniySpisok = posledniySpisok.map { if (it == delo.id) novoeId else it }
            "Вернула «${delo.tekst}»."
        }
        // The reply reminds the user that "отмени" brings it back.
        return Otvet("Удалила «${imya(delo)}». Скажите «отмени», если зря.", true)
    }

    // ============ НОВОЕ ДЕЛО ============

    fun novoeDelo(c: Context, b: Baza, tekst: String, seychas: LocalDateTime, komu: Prostranstvo.Komu): Plan {
        // One phrase can yield several tasks; only Zapis.D entries are kept.
        val zapisi = Razbor.razobrat(tekst, seychas).filterIsInstance<Zapis.D>()
        // When nothing was parsed, an example phrase is given.
        if (zapisi.isEmpty()) {
            return Plan("Не поняла. Скажите, например: завтра в десять позвонить в банк.", true)
        }
        // Each task is described as title, when, repeat and reminder; tasks are joined with "; ".
        val s = zapisi.joinToString("; ") { z ->
            val builder = StringBuilder()
            // The title comes first.
            builder.append(z.tekst)
            // A comma separates the title from the date.
            builder.append(", ")
            // The date is spoken with a "сегодня"/"завтра" prefix when it applies.
            builder.append(kogdaSlovami(z.den, z.vremya))
            // The repeat is mentioned only when set.
            if (z.povtor != Povtor.NET) {
                builder.append(", " + z.povtor.nazvanie)
            }
            // Only zaMinut is spoken here; chernovikSlovami reads every offset.
            z.zaMinut?.let { builder.append(", напомню " + zaSlovami(it)) }
            // One description per parsed task.
            builder.toString()
        }
        // The plan saves every task when it runs. chernovik is set only for exactly one task, so a
        // multi-task phrase has no draft.
        return Plan(s, deystvie = {
            val ids = zapisi.map { d ->
                val id = b.dobavit(
                    d.tekst, d.den.toString(), d.vremya, d.povtor, d.zaMinut, false, null,
                    d.zaSpisok.ifEmpty { listOfNotNull(d.zaMinut) },
                    dlyaId = komu.dlya, vidimost = komu.vidimost,
                )
                // A reminder is set for each new task.
                b.delo(id)?.let { Napominaniya.dlyaDela(c, it) }
                // The ids are collected for the undo and the answer.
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
        // Throws DateTimeParseException if vr is not an ISO time.
        val t = LocalTime.parse(vr)
        // Hours become 12-hour form with a part of day: 01:00 "час ночи", 09:30 "9 30 утра", 12:00
        // "12 дня", 19:00 "7 вечера", 00:30 "12 30 ночи".
        val (chas, chast) = when (t.hour) {
            in 0..4 -> (if (t.hour != 0) t.hour else 12) to "ночи"
            in 5..11 -> t.hour to "утра"
            // Noon gets "дня", like the afternoon hours.
            12 -> 12 to "дня"
            in 13..16 -> t.hour - 12 to "дня"
            else -> t.hour - 12 to "вечера"
        }
        // Checked after the when, so exact midnight gives "полночь" instead of "12 ночи".
        if (t.hour == 0 && t.minute == 0) return "полночь"
        // One o'clock is said as "час", without the digit.
        val chasSlovom = if (chas == 1) "час" else chas.toString()
        // A whole hour is said without minutes.
        if (t.minute == 0) return "$chasSlovom $chast"
        // Minutes are zero-padded: 13:05 gives "час 05 дня".
        return String.format("$chasSlovom %02d $chast", t.minute)
    }

    /**
     * Combines the date with an optional time in words.
     */
    fun kogdaSlovami(den: LocalDate, vremya: String?): String {
        // Day and month name in the Russian locale.
        var s = den.format(DateTimeFormatter.ofPattern("d MMMM", RU))
        // testSegodnya replaces the real date in tests.
        val segodnya = testSegodnya ?: LocalDate.now()
        // podpisDnya gives the relative day label, lowercased here.
        val podpis = podpisDnya(den, segodnya).lowercase()
        // Only these three labels come before the date; any other label is dropped.
        if (podpis in listOf("сегодня", "завтра", "послезавтра")) {
            // "завтра, <day month>" is the form that other methods cut at the comma.
            s = "$podpis, $s"
        }
        // " в " plus the time in words, or nothing without a time.
        val v = vremya?.let { " в " + vremyaSlovami(it) } ?: ""
        // For example "завтра, <day month> в 7 вечера".
        return s + v
    }

    /**
     * Uses the largest whole unit: days, then hours, then minutes.
     */
    fun zaSlovami(m: Int): String {
        // Multiples of 1440 are days; zero also lands here.
        if (m % 1440 == 0) {
            // Slova.dney gives the count with the right word form.
            val dni = Slova.dney(m / 1440)
            // A single day is "за день" rather than "за 1 день".
            return "за " + if (m / 1440 == 1) dni.replace("1 день", "день") else dni
        }
        // Whole hours: 120 gives "за" plus Slova.chasov(2).
        if (m % 60 == 0) {
            // Slova.chasov gives the count with the right word form.
            val chasy = Slova.chasov(m / 60)
            // A single hour is "за час".
            return "за " + if (m / 60 == 1) chasy.replace("1 час", "час") else chasy
        }
        // Anything else stays in minutes: 90 gives "за 90 минут".
        return "за $m минут"
    }

    /**
     * The draft described before saving. Unlike novoeDelo it reads every reminder offset and the
     * note.
     */
    fun chernovikSlovami(z: Zapis.D): String {
        // Built like the descriptions in novoeDelo.
        val builder = StringBuilder()
        // The title comes first.
        builder.append(z.tekst)
        // A comma separates the title from the date.
        builder.append(", ")
        // The date with its relative prefix and the time.
        builder.append(kogdaSlovami(z.den, z.vremya))
        // The repeat is named only when set.
        if (z.povtor != Povtor.NET) {
            builder.append(", " + z.povtor.nazvanie)
        }
        // Uses zaSpisok, or zaMinut alone when the list is empty.
        val za = z.zaSpisok.ifEmpty { listOfNotNull(z.zaMinut) }
        // With no offsets, nothing about reminders is said.
        if (za.isNotEmpty()) {
            // Each offset is spoken, joined with commas.
            builder.append(", напомню " + za.joinToString(", ") { zaSlovami(it) })
        }
        // A blank note is left out.
        if (z.zametka.isNotBlank()) {
            builder.append(", пояснение " + z.zametka)
        }
        // The draft as one line of speech.
        return builder.toString()
    }

    /**
     * Extracts reminder offsets by letting Razbor parse the answer as a task.
     */
    fun zaraneeSpisok(otvet: String): List<Int> {
        // ответ разбирается как дело, чтобы вытащить, за сколько напомнить
        val slovo = otvet.lowercase(Locale.ROOT).replace("за пару часа", "за полчаса")
        // The "дело " prefix makes the parser read the answer as a task.
        val kakDelo = "дело $slovo"
        // Parsed against the real current time.
        val dela = Razbor.razobrat(kakDelo, LocalDateTime.now())
            .filterIsInstance<Zapis.D>()
        // No parsed task means no offsets.
        val plan = dela.firstOrNull() ?: return emptyList()
        // The full list is preferred; otherwise the single offset, or an empty list.
        return if (plan.zaSpisok.isNotEmpty()) plan.zaSpisok else listOfNotNull(plan.zaMinut)
    }

    /**
     * Applies a spoken correction to a draft. It tries, in order, a new title, a note, and then
     * date, time, reminder and repeat. Returns null when nothing changed.
     */
    fun ispravit(z: Zapis.D, otvet: String, seychas: LocalDateTime = LocalDateTime.now()): Zapis.D? {
        // Lowercase, ё → е, commas → spaces.
        val raw = otvet.lowercase(Locale.ROOT).replace("ё", "е").replace(",", " ").trim()
        // The misheard "во имя" becomes "время в".
        val slovo = raw.replace(Regex("(^|\\s)во имя "), " время в ").trim()
        // A leading "нет", "исправь" and the like is removed, so "нет название корм" becomes
        // "название корм".
        val text = slovo.replace(
            Regex("^(нет|не так|неправильно|исправь|измени|поменяй)\\s+"), ""
        ).trim()
        // новое название
        val nazvanie = Regex(
            "^(название|назови|текст|задача|переименуй|пусть будет|напиши)\\s+(.+)$"
        ).matchEntire(text)
        // A title correction replaces only the title; the first letter is capitalized.
        if (nazvanie != null) {
            // Everything after the keyword is the new title.
            val v = nazvanie.groupValues[2].trim()
            // An empty title stays empty.
            return z.copy(tekst = if (v.isNotEmpty()) v[0].uppercase(Locale.ROOT) + v.substring(1) else v)
        }
        // пояснение / заметка
        val zametka = Regex(
            "^(добав\\S*\\s+|запиш\\S*\\s+|сделай\\s+)?" +
                "(пояснени\\S*|заметк\\S*|подробност\\S*|описани\\S*|примечани\\S*)" +
                "\\s+(.+)$"
        ).matchEntire(text)
        // A note correction replaces only the note.
        if (zametka != null) {
            // Everything after the keyword is the note text.
            var v = zametka.groupValues[3].trim()
            // The first letter is capitalized.
            if (v.isNotEmpty()) v = v[0].uppercase(Locale.ROOT) + v.substring(1)
            // Other draft fields stay.
            return z.copy(zametka = v)
        }
        // новая дата/время: ответ разбирается как дело, из него берутся данные
        val kakDelo = "дело " + text.replace(
            Regex("^(время|день|дату|дата)\\s+(на\\s+)?"), "в "
        )
        // An unparsable reply returns null.
        val plan = Razbor.razobrat(kakDelo, seychas).filterIsInstance<Zapis.D>().firstOrNull()
            ?: return null
        // Records which parts changed; ispravit returns null when it stays empty.
        val novoe = linkedSetOf<String>()
        // Starts from the draft; each recognized part replaces one field.
        var r: Zapis.D = z
        // A parsed time always replaces the draft's time.
        plan.vremya?.let { r = r.copy(vremya = it); novoe.add("время") }
        // A parse that gives today with no day word in the text is not taken as a new day. A day
        // equal to the draft's day is ignored.
        if ((plan.den != seychas.toLocalDate() || Regex(
                "(сегодня|завтра|послезавтра|понедельник|вторник|сред|четверг|пятниц" +
                    "|суббот|воскресен|числа|го\\b)"
            ).containsMatchIn(text)) && plan.den != z.den) {
            // The day changes only after the check above.
            r = r.copy(den = plan.den); novoe.add("день")
        }
        // A reminder correction replaces both zaMinut and the full offset list.
        plan.zaMinut?.let {
            // The full list is taken, or the single offset when the list is empty.
            val spisok = if (plan.zaSpisok.isNotEmpty()) plan.zaSpisok else listOfNotNull(plan.zaMinut)
            // Counts as a change.
            r = r.copy(zaMinut = it, zaSpisok = spisok); novoe.add("напоминание")
        }
        // повторение: только когда оно явно названо
        if (plan.povtor != Povtor.NET) {
            // Counts as a change.
            r = r.copy(povtor = plan.povtor); novoe.add("повторение")
        }
        // null tells the caller nothing was recognized.
        return if (novoe.isEmpty()) null else r
    }

    // Заносит дело, ставит напоминания и запоминает, как его отменить
    fun sokhranit(c: Context, z: Zapis.D): Otvet {
        // Opens its own Baza handle, since it is called outside ponyat.
        val b = Baza(c)
        // Offsets: the full list, or the single zaMinut.
        val spisok = if (z.zaSpisok.isNotEmpty()) z.zaSpisok else listOfNotNull(z.zaMinut)
        // The work label is set when "на работ" or "по работ" appears in the original phrase or
        // the title.
        val metka = if ("(на|по) работ".toRegex().containsMatchIn(
            (z.ishodnik + " " + z.tekst).lowercase(Locale.ROOT))) Rabota.METKA else ""
        // Uses the recipient from the last ponyat call; null means a personal task.
        val prostranstvo = posledneeKomu
        // zaMinut is the largest offset; the note, offsets, label and space fields follow.
        val id = b.dobavit(z.tekst, z.den.toString(), z.vremya, z.povtor, spisok.maxOrNull(), false,
            z.zametka, spisok, metka, prostranstvo?.dlya, prostranstvo?.vidimost)
        // The reminder is set right after saving.
        b.delo(id)?.let { Napominaniya.dlyaDela(c, it) }
        // Remembered so "это" and "последнюю" refer to this task.
        posledneeId = id
        // The undo removes the row and cancels its reminder.
        otkat = {
            b.udalit(id); Napominaniya.snyat(c, id)
            "Убрала «${z.tekst}»."
        }
        // Reminders are spoken only for a task with a time.
        val napomnyu = if (spisok.isNotEmpty() && z.vremya != null) {
            // Each offset in words.
            val za = spisok.joinToString(", ") { zaSlovami(it) }
            // With exactly one offset, the reply also gives the clock time of the reminder.
            val odno = spisok.singleOrNull()
            // Several offsets get no clock time.
            val vo = if (odno != null) {
                // The offset is subtracted from the task time: 10:00 with 30 gives "в 9 30 утра".
                // minusMinutes wraps past midnight, so 00:10 with 30 gives 23:40.
                val t = LocalTime.parse(z.vremya).minusMinutes(odno.toLong())
                " — в " + vremyaSlovami("%02d:%02d".format(t.hour, t.minute))
            } else ""
            ", напомню $za$vo"
        } else ""
        // The repeat is named only when set.
        val povtor = if (z.povtor != Povtor.NET) ", " + z.povtor.nazvanie else ""
        // The recipient's spoken name, if any.
        val kogoZovem = prostranstvo?.dlyaKogo
        // A named recipient comes first, then shared visibility, else nothing.
        val naKogo = when {
            // " для " plus the name.
            kogoZovem != null -> " для $kogoZovem"
            // Shared tasks get " для всех".
            prostranstvo?.vidimost == "obshchee" -> " для всех"
            else -> ""
        }
        // The id is passed back with the answer.
        return Otvet(
            "Записала$naKogo: ${z.tekst}, ${kogdaSlovami(z.den, z.vremya)}$povtor$napomnyu." +
                (if (z.zametka.isNotBlank()) " Пояснение: ${z.zametka}." else ""),
            true,
            listOf(id)
        )
    }

    /**
     * Extracts a time, and any reminder offset, from an answer to "во сколько?".
     */
    fun vremyaIzOtveta(otvet: String, seychas: LocalDateTime = LocalDateTime.now()): Pair<String, Int?>? {
        // A leading "да", "ага", "конечно" or "давай", with an optional "поставь", is removed
        // before parsing.
        val ochishcheno = Regex("^(да|ага|конечно|давай)[,\\s]+(поставь|поставить)?")
            .replace(otvet.lowercase(Locale.ROOT), "")
        // If nothing is left after that, the original answer is parsed.
        val d = Razbor.razobrat(if (ochishcheno.isNotBlank()) ochishcheno else otvet, seychas)
            .filterIsInstance<Zapis.D>().firstOrNull() ?: return null
        // An answer without a time gives null.
        val vremya = d.vremya ?: return null
        // The time paired with the optional offset.
        return vremya to d.zaMinut
    }

    /**
     * Like zaraneeSpisok but returns only the single zaMinut.
     */
    fun zaraneeIzOtveta(otvet: String): Int? {
        // The same replacement of "за пару часа" as in zaraneeSpisok.
        val slovo = otvet.lowercase(Locale.ROOT).replace("за пару часа", "за полчаса")
        // Parsed as a task against the real current time.
        val d = Razbor.razobrat("дело $slovo", LocalDateTime.now())
            .filterIsInstance<Zapis.D>().firstOrNull()
        // null when nothing parsed or no offset.
        return d?.zaMinut
    }

    /**
     * Sets posledniySpisok to exactly the tasks read, in order, so "вторую" means the second one
     * heard.
     */
    private fun prochitat(dela: List<Delo>, sDnem: Boolean): String {
        // Replaces any earlier list.
        posledniySpisok = dela.map { it.id }
        // Numbered from 1, matching nomer.
        return dela.mapIndexed { i, delo ->
            val den = if (sDnem) {
                // Only the label before the comma: "завтра" for tomorrow, the date itself when
                // there is no label.
                kogdaSlovami(LocalDate.parse(delo.den), null).substringBefore(",") + ", "
            } else ""
            // The time in words, if set.
            val vo = delo.vremya?.let { " в " + vremyaSlovami(it) } ?: ""
            // Done tasks are marked "сделано".
            val sdelano = if (delo.sdelano) " — сделано" else ""
            "${i + 1}. $den${delo.tekst}$vo$sdelano"
        }.joinToString(". ") + "."
    }

    /**
     * Habit summary with strength in percent.
     */
    private fun otvetPoPrivychkam(b: Baza, seg: LocalDate): Plan {
        // When habits live in the other app, its reply is used instead.
        if (PrivychkiPereezd.vOazise(b.kontekstBazy())) {
            // Uses the Baza context.
            return Plan(PrivychkiPereezd.kakVOazise(b.kontekstBazy()), true)
        }
        // Local habits only.
        val list = b.privychki()
        // With no habits, an example command is given.
        if (list.isEmpty()) {
            // Only text; no action.
            return Plan(
                "Привычек пока нет. Скажите, например: добавь привычку зарядка каждый день в 7.",
                true
            )
        }
        // Each habit: name, strength, and whether today's goal is met.
        return Plan(list.joinToString(". ") { p ->
            val otmetki = b.otmetkiPrivychki(p.id)
            // Strength up to the given date.
            val procent = SilaPrivychki.procent(p, otmetki, seg)
            // Zero percent reads as "только начинается".
            p.nazvanie + (if (procent == 0) ": только начинается" else ": сила $procent процентов") +
                (if (SilaPrivychki.normaVypolnena(p, otmetki, seg)) ", сегодня сделано" else "")
        } + ".", true)
    }

    /**
     * Reads unfinished tasks for a period named in khvost, optionally for the person with id chi.
     */
    private fun spisok(baza: Baza, khvost: String, segodnya: LocalDate, chi: String? = null): String {
        // "послезавтра" is checked before "завтра", since it contains that word. "недел" covers
        // today and the next six days; anything else means today.
        val (nachalo, konec, slovo) = when {
            "послезавтра" in khvost -> Triple(segodnya.plusDays(2), segodnya.plusDays(2), "послезавтра")
            "завтра" in khvost -> Triple(segodnya.plusDays(1), segodnya.plusDays(1), "завтра")
            "недел" in khvost -> Triple(segodnya, segodnya.plusDays(6), "на неделе")
            else -> Triple(segodnya, segodnya, "сегодня")
        }
        // Done tasks are not read.
        val dela = baza.zaDni(nachalo, konec, chi).filter { !it.sdelano }
        // With no tasks, the list is cleared, so numbers refer to nothing.
        if (dela.isEmpty()) {
            // Clearing it makes neNashla ask for the list first.
            posledniySpisok = emptyList()
            // The period word is capitalized.
            val s = slovo.replaceFirstChar { it.uppercase() }
            // For example "Завтра дел нет. Свободно!".
            return "$s дел нет. Свободно!"
        }
        // Вслух читаем не больше девяти дел.
        val vslukh = dela.take(9)
        // The period word is capitalized.
        val s = slovo.replaceFirstChar { it.uppercase() }
        // The count uses every task, and the rest are mentioned: 12 tasks read nine and say "И ещё
        // 3.". Day labels are added only for multi-day periods.
        return "$s ${Slova.del(dela.size)}. " +
                prochitat(vslukh, nachalo != konec) +
                (if (dela.size > 9) " И ещё ${dela.size - 9}." else "") +
                " Можно сказать: отметь первую или удали вторую."
    }

    // ---- Смены: отвечаем по графикам работы ----
    private fun otvetPoSmenam(baza: Baza, vopros: String, khvost: String, seg: LocalDate): String {
        // Every work schedule takes part.
        val grafiki = baza.grafiki()
        // Without schedules, the user is pointed to settings.
        if (grafiki.isEmpty()) return "Графика работы пока нет. Добавьте его в настройках: графики работы."
        return when {
            "выходной" in vopros -> {
                // Searches today and the next 60 days for the first day where every schedule has
                // no shift or a day off.
                val vykhodnoy = (0..60).map { seg.plusDays(it.toLong()) }.firstOrNull { dn ->
                    grafiki.all { g -> g.smena(dn).let { s -> s == null || s == Smena.VYKHODNOY } }
                }
                // Names the day, or says none in two months.
                vykhodnoy?.let { "Ближайший выходной — ${kogdaSlovami(it, null)}." }
                    ?: "В ближайшие два месяца выходных по графику нет."
            }
            "недел" in khvost || "недел" in vopros -> {
                // The next seven days starting today.
                val dni = (0..6).map { seg.plusDays(it.toLong()) }
                "График на неделю. " + dni.joinToString(". ") { dn ->
                    val v = grafiki.mapNotNull { g -> g.smena(dn)?.let { g to it } }
                    // The weekday name is capitalized, followed by each schedule's shift and
                    // hours; "–" becomes " до ", so "9:00–18:00" reads "с 9:00 до 18:00".
                    dn.format(java.time.format.DateTimeFormatter.ofPattern("EEEE", RU))
                        .replaceFirstChar { it.uppercase() } + ", " +
                        (if (v.isEmpty()) "ничего"
                        else v.joinToString(", ") { (g, s) ->
                            s.nazvanie + (g.chasy(s)?.let { " с ${it.replace("–", " до ")}" } ?: "")
                        })
                } + "."
            }
            else -> {
                // "послезавтра" before "завтра"; otherwise the tail is parsed as a task anchored
                // at noon, and today is used when it fails.
                val kogda = when {
                    "послезавтра" in khvost -> seg.plusDays(2)
                    "завтра" in khvost -> seg.plusDays(1)
                    else -> (Razbor.razobrat("дело $khvost", java.time.LocalDateTime.of(seg, java.time.LocalTime.NOON))
                        .firstOrNull() as? Zapis.D)?.den ?: seg
                }
                // Все графики, где в этот день есть смена, — каждая со своими часами.
                val vse = grafiki.mapNotNull { g -> g.smena(kogda)?.let { g to it } }
                // Schedule names are added only when more than one schedule has a shift that day.
                if (vse.isEmpty()) "${kogdaSlovami(kogda, null).replaceFirstChar { it.uppercase() }} по графику ничего нет."
                else "${kogdaSlovami(kogda, null).replaceFirstChar { it.uppercase() }}: " +
                        vse.joinToString("; ") { (g, s) ->
                            s.nazvanie + (g.chasy(s)?.let { " с ${it.replace("–", " до ")}" } ?: "") +
                                (if (vse.size > 1) " (${g.nazvanie})" else "")
                        } + "."
            }
        }
    }

    // ---- Дальше: ближайшее запланированное дело в будущем ----
    private fun dalshe(baza: Baza, seychas: java.time.LocalDateTime): String {
        // Looks at today and the next 14 days for unfinished tasks.
        val kandidaty = baza.zaDni(seychas.toLocalDate(), seychas.toLocalDate().plusDays(14))
            .filter { !it.sdelano }
            .filter { d ->
                // Дела без времени оставляем; со временем — только ещё не наступившие.
                d.vremya == null ||
                    java.time.LocalDateTime.of(java.time.LocalDate.parse(d.den),
                        java.time.LocalTime.parse(d.vremya)).isAfter(seychas)
            }
            .minByOrNull { d ->
                val v = d.vremya?.let { java.time.LocalTime.parse(it) } ?: java.time.LocalTime.of(23, 59)
                // A task without a time counts as 23:59 on its day, so a timed task later today
                // comes before an untimed one.
                java.time.LocalDateTime.of(java.time.LocalDate.parse(d.den), v)
            }
            ?: return "Дальше ничего не запланировано."
        // Remembered as a one-item list, so "отметь первую" marks this task.
        posledniySpisok = listOf(kandidaty.id)
        // Title, then date and time in words.
        return "Дальше: ${kandidaty.tekst}, ${kogdaSlovami(java.time.LocalDate.parse(kandidaty.den), kandidaty.vremya)}."
    }

    /**
     * Unfinished tasks from 30 days ago up to yesterday.
     */
    private fun prosrocheno(baza: Baza, segodnya: LocalDate): String {
        // Today's tasks are not overdue.
        val prosr = baza.zaDni(segodnya.minusDays(30), segodnya.minusDays(1)).filter { !it.sdelano }
        // No overdue tasks: a short reply.
        if (prosr.isEmpty()) return "Просроченных дел нет."
        // Reads at most nine, with day labels, and remembers them; unlike spisok, it does not say
        // how many more there are.
        return "Просрочено ${Slova.del(prosr.size)}. " + prochitat(prosr.take(9), sDnem = true)
    }

}
