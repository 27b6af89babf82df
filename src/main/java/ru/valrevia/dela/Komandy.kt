package ru.valrevia.dela

import java.time.LocalDate

object Komandy {

    /** Id из последнего озвученного списка. */
    @Volatile
    private var posledniySpisok: List<Long> = emptyList()

    /** То, что ассистент последнее сказал (для «повтори»). */
    @Volatile
    private var posledneeSkazannoe: String = ""

    /** Запрос, для которого ждём текст следующей фразой. */
    @Volatile
    private var zhdemTekst: Pair<Pisma.Zapros, Long>? = null

    /** Откат последнего действия. */
    private var otkat: (() -> String)? = null

    /** Id последней задачи, с которой работали. */
    @Volatile
    private var posledneeId: Long? = null

    /** Адресат последнего адресного действия. */
    @Volatile
    private var posledneeKomu: Prostranstvo.Komu? = null

    /** Последний раздел, с которым работали. */
    @Volatile
    private var poslednyayaRazdel: String? = null

    /** Идёт ли личный разговор. */
    @Volatile
    private var lichnyyRazgovor = false

    /** Дата «сегодня» для тестов. */
    @Volatile
    var testSegodnya: LocalDate? = null

    /** Дополнительные команды из PpGolos, загружаемые по рефлексии; null, если класса нет. */
    private val dopKomandy: DopKomandy? by lazy {
        // Any failure, including a missing class or a field of another type, ends in null. Being
        // lazy, the lookup runs only once, on first use.
        runCatching {
            // A Kotlin object exposes its single instance as the static field INSTANCE, so it is
            // read with get(null).
            val cls = Class.forName("ru.valrevia.dela.PpGolos")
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
     * The optional preposition keeps «с», «со» or «у» out of the task text in group 3.
     */
    private val SNYAT = Regex("^(сними отметку|сними галочку|верни в работу|не сделано|не выполнено)\\s+(с |со |у )?(.+)$")
    /**
     * The task part is lazy, so the split happens at the first «на», «в», «во» or «к». For
     * example, «перенеси звонок в банк на пятницу» gives task «звонок» and date «в банк на
     * пятницу».
     */
    private val PERENOS = Regex("^(перенеси|перенести|передвинь|отложи|сдвинь)\\s+(.+?)\\s+((на|в|во|к)\\s+.+|завтра.*|послезавтра.*)$")
    private val VREMYA = Regex("^(измени|поменяй|смени|поставь другое)\\s+время\\s+(у |для |в |задачи |дела )?(.+?)\\s+на\\s+(.+)$")
    private val ZARANEE = Regex("^напомни\\s+(про|о|об|насчет)\\s+(.+?)\\s+(за\\s+.+)$")
    private val VAZHNOE = Regex("^(сделай|отметь как|пометь)\\s+(.+?)\\s+(важн\\S*|срочн\\S*)$")
    private val PEREIMENUY = Regex("^(переименуй|назови|измени название)\\s+(.+?)\\s+(в|на)\\s+(.+)$")
    /**
     * The target is a single word (\S+). Everything after it, past an optional «задаче»/«делу»,
     * becomes the note text.
     */
    private val ZAMETKA = Regex("^(добавь |запиши |сделай )?(заметку|заметка|пояснение|описание|подробности)\\s+(к|ко|для)\\s+(\\S+)(\\s+(задаче|делу))?\\s+(.+)$")
    private val SMENA = Regex("^(какая у меня смена|какая смена|я работаю|работаю ли я|у меня смена|когда я работаю|когда у меня выходной|когда выходной)(.*)$")
    private val OSOBYY = Regex(
        "^(отметь|запомни|пометь|добавь в календарь)\\s+" +
            "(\\d{1,2}го(?:\\s+(январ\\S*|феврал\\S*|март\\S*|апрел\\S*|мая|июн\\S*|июл\\S*|" +
            "август\\S*|сентябр\\S*|октябр\\S*|ноябр\\S*|декабр\\S*))?)\\s+" +
            "(как\\s+)?(.+?)(\\s+(красн|оранжев|желт|зелен|голуб|син|фиолетов|розов)\\S*(\\s+цветом)?)?$"
    )

    // Привычки: новая и обзор.
    private val PRIVYCHKA_NOVAYA =
        Regex("^(добавь|заведи|создай|новая|начни|хочу)\\s+привычк\\S*\\s+(.+)$")
    private val PRIVYCHKI_KAK =
        Regex("^(как мои привычки|мои привычки|как привычки|привычки|покажи привычки)(.*)$")
    private val S_CHEGO =
        Regex("^(с чего начать|что сделать сначала|что делать|что главное|что самое главное|с чего начнем)(.*)$")
    private val UDALIT = Regex("^(удали|удалить|убери|убрать|вычеркни|сотри)\\s+(.+)$")
    /**
     * \s* lets a bare «будильник» match with an empty group 3.
     */
    private val BUDILNIK = Regex("^(разбуди( меня)?|поставь будильник|будильник|подними меня)\\s*(.*)$")
    private val TAYMER = Regex("^(таймер|засеки|поставь таймер)\\s+(на\\s+)?(.+)$")
    // Отмена последнего действия.
    private val VERNI = Regex("^(верни|верни как было|отмени|отмени последнее|отмени это|верни назад|отменить последнее)$")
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
     * A pipe-separated alternation meant to be placed inside a regex group. A word containing
     * regex metacharacters would change the pattern.
     */
    private const val VYKL_SLOVA = "выключи|выключить|выключай|отключи|отключить|отмени|отменить|отмена|закончи|закончить|заверши|завершить|сними|снять|убери|останови|стоп|хватит|выкл|выключен|выключено|отключен|долой"
}
