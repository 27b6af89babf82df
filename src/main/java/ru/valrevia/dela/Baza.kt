/*
 * Keeps tasks (`dela`), shopping items (`pokupki`), schedules (`grafiki`) and special days
 * (`osobye`) in one SQLite database, with a single shared helper per process for the default file
 * name. Reads go through `spisok`, which turns each cursor row into a `Delo` through
 * `delo(cursor)`; that mapping depends on the column order in `POLYA`. Ownership is applied by
 * pasting SQL fragments into `WHERE` clauses: `moi` for lists, `moiNapominat` for reminders and
 * rescheduling, and `chi` for another person, all built from the id returned by `ya()`. Inserts
 * and updates of tasks share `polya`, so reminder minutes and optional fields follow the same
 * rules on both paths. The two bulk rescheduling methods and JSON import each run inside one
 * transaction, and `vJson`/`izJson` export and restore tasks, schedules and special days.
 */
package ru.valrevia.dela

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Хранилище дел, графиков, особых дней и покупок.
 */
class Baza private constructor(c: Context, imya: String) :
    SQLiteOpenHelper(c.applicationContext, imya, null, 12) {

    /**
     * Application context, kept for `kontekstBazy` and for every call into `Prostranstvo`, `Svyaz`
     * and `MostDannye`.
     */
    private val kontekst: Context = c.applicationContext

    companion object {
        /**
         * Stored in `den` like any real day. `kogdaNibud` selects these tasks by exact equality.
         * Because `yyyy-MM-dd` strings compare as text in date order, any day-range query ending
         * before this day leaves them out.
         */
        const val KOGDA_NIBUD = "2099-12-31"  // День для дел «когда-нибудь»

        // Одна база на процесс, открытая с контекстом приложения
        @Volatile private var odna: Pair<Context, Baza>? = null

        /**
         * Общая база на весь процесс. Для другого имени файла
         * создаётся отдельный экземпляр.
         */
        @Synchronized
        operator fun invoke(c: Context, imya: String = "dela.db"): Baza {
            // A file name other than `dela.db` skips the cache, so every such call returns a new
            // helper.
            if (imya != "dela.db") return Baza(c, imya)
            val kontekst = c.applicationContext
            // The cached helper is reused only when it was built with this same application
            // context. Otherwise a new one replaces the cache. `@Synchronized` keeps the check and
            // the replacement under one lock.
            odna?.let { (k, b) -> if (k === kontekst) return b }
            return Baza(kontekst, imya).also { odna = kontekst to it }
        }
    }

    // Контекст приложения, с которым открыта база
    fun kontekstBazy(): Context = kontekst

    // Поля общие для выборок — отдельно, чтобы не разойтись
    private val POLYA = "id, tekst, den, vremya, povtor, sdelano, za_minut, " +
                        "vazhnoe, perenoseno, zametka, za_spisok, metka, " +
                        "avtor, avtor_id, dlya_id, vidimost, fokus"

    /**
     * Builds the latest schema by running the same steps as `onUpgrade`, in the same order. The
     * `CREATE TABLE` already includes the columns that versions 2 and 3 add, so a new install ends
     * with the same schema as an upgraded one.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE dela (id INTEGER PRIMARY KEY AUTOINCREMENT, tekst TEXT NOT NULL, den TEXT NOT NULL, vremya TEXT, povtor TEXT NOT NULL DEFAULT '', sdelano INTEGER NOT NULL DEFAULT 0, sdelano_kogda INTEGER, sozdano INTEGER NOT NULL, za_minut INTEGER, vazhnoe INTEGER NOT NULL DEFAULT 0, perenoseno INTEGER NOT NULL DEFAULT 0, zametka TEXT, za_spisok TEXT, metka TEXT)"
        )
        sozdatGrafikiIOsobye(db)
        sozdatPrivychki(db)
        dopolnitPrivychki(db)
        sozdatPokupkiISinhr(db)
        dlyaKogo(db)
        // Same statement as the version 9 step of `onUpgrade`, placed between `dlyaKogo` and
        // `sozdatCeli` as it is there.
        db.execSQL("ALTER TABLE dela ADD COLUMN fokus INTEGER NOT NULL DEFAULT 0")
        sozdatCeli(db)
        dopolnitCeli(db)
        sozdatSmeny(db)
    }

    /**
     * The checks are independent `if`s, not `else if`, so every step above the old version runs in
     * ascending order. For example, `staraya = 6` runs `sozdatPokupkiISinhr`, `dlyaKogo`, the
     * `fokus` column, `sozdatCeli`, `dopolnitCeli` and `sozdatSmeny`. New steps must be appended
     * here and in `onCreate` alike.
     */
    override fun onUpgrade(db: SQLiteDatabase, staraya: Int, novaya: Int) {
        if (staraya < 2) {
            db.execSQL("ALTER TABLE dela ADD COLUMN za_minut INTEGER")
            db.execSQL("ALTER TABLE dela ADD COLUMN vazhnoe INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE dela ADD COLUMN perenoseno INTEGER NOT NULL DEFAULT 0")
        }
        if (staraya < 3) {
            db.execSQL("ALTER TABLE dela ADD COLUMN zametka TEXT")
            db.execSQL("ALTER TABLE dela ADD COLUMN za_spisok TEXT")
            db.execSQL("ALTER TABLE dela ADD COLUMN metka TEXT")
        }
        if (staraya < 4) sozdatGrafikiIOsobye(db)
        if (staraya < 5) sozdatPrivychki(db)
        if (staraya < 6) dopolnitPrivychki(db)
        if (staraya < 7) sozdatPokupkiISinhr(db)
        if (staraya < 8) dlyaKogo(db)
        if (staraya < 9) db.execSQL("ALTER TABLE dela ADD COLUMN fokus INTEGER NOT NULL DEFAULT 0")
        if (staraya < 10) sozdatCeli(db)
        if (staraya < 11) dopolnitCeli(db)
        if (staraya < 12) sozdatSmeny(db)
    }

    // Мой id; если он не задан, отбор по владельцу не ставится
    private fun ya(): String? = Prostranstvo.moyId(kontekst)

    // Мои дела: без автора, созданные мной, данные мне или общие
    private fun moi(): String =
        ya()?.replace("'", "''")
            ?.let { "(avtor_id IS NULL OR avtor_id = '$it' OR dlya_id = '$it' OR vidimost = 'obshchee')" }
            ?: "1 = 1"

    // Дела, о которых напоминать мне: данные мне, или ни для кого
    // не назначенные и при этом мои или общие
    private fun moiNapominat(): String {
        // With no own id the fragment is `1 = 1`, so nothing is filtered. Quotes are doubled
        // because the id is pasted into the SQL text: `o'k` becomes `'o''k'`.
        val yaId = ya()?.replace("'", "''") ?: return "1 = 1"
        return "((dlya_id = '$yaId') OR ((dlya_id IS NULL OR dlya_id = '') " +
               "AND (avtor_id IS NULL OR avtor_id = '$yaId' OR vidimost = 'obshchee')))"
    }

    // Дела человека chi: созданные им для себя или данные ему
    private fun chi(chi: String): String {
        // A task that `chi` wrote for a third person is excluded. One written by anyone for `chi`
        // is included.
        val k = chi.replace("'", "''")
        return "((avtor_id = '$k' AND (dlya_id IS NULL OR dlya_id = '$k')) OR dlya_id = '$k')"
    }

    /**
     * Reads columns by position, 0 to 16, in the order of `POLYA`. Changing that string without
     * changing these indexes mixes up fields. Blank note, label and author become null; `avtorId`,
     * `dlyaId` and `vidimost` are kept exactly as stored.
     */
    private fun delo(cursor: Cursor): Delo {
        val id = cursor.getLong(0)
        val tekst = cursor.getString(1)
        val den = cursor.getString(2)
        val vremya = cursor.getString(3)
        val povtor = Povtor.izKoda(cursor.getString(4))
        val sdelano = cursor.getInt(5) == 1
        // Checked for NULL first so that a missing reminder is not read as 0 minutes.
        val zaMinut = if (cursor.isNull(6)) null else cursor.getInt(6)
        val vazhnoe = cursor.getInt(7) == 1
        val perenoseno = cursor.getInt(8)
        val zametka = cursor.getString(9)?.takeIf { it.isNotBlank() }
        // For example, `"30, 10,x,-5"` becomes `[30, 10]`; null gives an empty list.
        val zaSpisok = spisokZa(cursor.getString(10))
        val metka = cursor.getString(11)?.takeIf { it.isNotBlank() }
        val avtor = cursor.getString(12)?.takeIf { it.isNotBlank() }
        val avtorId = cursor.getString(13)
        val dlyaId = cursor.getString(14)
        val vidimost = cursor.getString(15)
        val fokus = cursor.getInt(16)
        return Delo(
            id, tekst, den, vremya, povtor, sdelano, zaMinut, vazhnoe,
            perenoseno, zametka, zaSpisok, metka, avtor, avtorId, dlyaId, vidimost, fokus
        )
    }

    // Минуты напоминаний из строки через запятую, только положительные
    private fun spisokZa(s: String?): List<Int> =
        s?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.filter { it > 0 }
            ?: emptyList()

    /**
     * `use` closes the cursor even if mapping a row throws. A null `arg` means the query has no
     * `?` parameters.
     */
    private fun spisok(sql: String, arg: Array<String>? = null): List<Delo> =
        readableDatabase.rawQuery(sql, arg).use { c ->
            val vse = mutableListOf<Delo>()
            while (c.moveToNext()) vse.add(delo(c))
            vse
        }

    // Общие поля дела для вставки и изменения
    private fun polya(
        tekst: String, den: String, vremya: String?,
        povtor: Povtor, zaMinut: Int?, vazhnoe: Boolean,
        zametka: String? = null, zaSpisok: List<Int>? = null, metka: String? = null,
        fokus: Int? = null
    ) = ContentValues().apply {
        put("tekst", tekst)
        put("den", den)
        put("vremya", vremya)
        put("povtor", povtor.kod)
        // Минуты напоминаний: положительные, без повторов, от больших к малым;
        // самое раннее напоминание идёт в za_minut
        val poryadok = zaSpisok?.filter { it > 0 }?.distinct()?.sortedDescending()
        // Largest minutes first, so `za_minut` gets the earliest reminder. `[10, 60, 10, 0]` gives
        // `za_minut` 60 and `za_spisok` `"60,10"`. A null or empty list falls back to `zaMinut`.
        put("za_minut", poryadok?.firstOrNull() ?: zaMinut)
        put("vazhnoe", if (vazhnoe) 1 else 0)
        // null — поле не трогаем; пустая строка — стираем
        zametka?.let { tuda -> put("zametka", tuda.trim().ifEmpty { null }) }
        // A list given but left empty after filtering writes NULL, clearing the stored list. A
        // null list leaves the column untouched.
        poryadok?.let { put("za_spisok", it.joinToString(",").ifEmpty { null }) }
        // An empty label clears the column. The label is not trimmed, unlike the note.
        metka?.let { put("metka", it.ifEmpty { null }) }
        // Negative focus values are stored as 0.
        fokus?.let { put("fokus", it.coerceAtLeast(0)) }
    }

    /**
     * Returns the new row id, or -1 both when the task is handed to `Svyaz` and when `insert`
     * fails.
     */
    fun dobavit(
        tekst: String, den: String, vremya: String?, povtor: Povtor,
        zaMinut: Int? = null, vazhnoe: Boolean = false,
        zametka: String? = null, zaSpisok: List<Int>? = null, metka: String? = null,
        dlyaId: String? = null, vidimost: String? = null,
        fokus: Int? = null
    ): Long {
        // В этом режиме дело не пишется в базу, а передаётся через Svyaz
        if (Svyaz.zarulem(kontekst)) {
            // Only the fields from `tekst` to `zaSpisok` go into the intent; label, focus,
            // assignee and visibility are not passed.
            Svyaz.peredatDelo(
                kontekst,
                Svyaz.deloVIntent(
                    tekst, den, vremya, povtor, zaMinut, vazhnoe,
                    zametka, zaSpisok
                )
            )
            return -1
        }
        val baza = writableDatabase
        // With no list given, the list is built from `zaMinut` alone: `zaMinut = 15` stores
        // `"15"`. When both are null, `za_minut` and `za_spisok` are both NULL.
        val znach = polya(
            tekst, den, vremya, povtor, zaMinut, vazhnoe,
            zametka, zaSpisok ?: listOfNotNull(zaMinut), metka, fokus
        )
        znach.put("sozdano", System.currentTimeMillis())
        // Author name and author id are set only when `Prostranstvo` and `ya()` return them.
        // Visibility falls back to the default that `Prostranstvo` gives for `"delo"`.
        Prostranstvo.avtor(kontekst)?.let { znach.put("avtor", it) }
        ya()?.let { znach.put("avtor_id", it) }
        znach.put("dlya_id", dlyaId)
        znach.put("vidimost", vidimost ?: Prostranstvo.vidimostPoUmolchaniyu(kontekst, "delo"))
        return baza.insert("dela", null, znach)
    }

    // Незаданные заметка, список минут, метка и фокус остаются как были
    fun izmenit(
        id: Long, tekst: String, den: String, vremya: String?,
        povtor: Povtor, zaMinut: Int? = null, vazhnoe: Boolean = false,
        zametka: String? = null, zaSpisok: List<Int>? = null, metka: String? = null,
        fokus: Int? = null
    ): Int {
        // Returns the number of rows updated, so 0 means no task has this id.
        val baza = writableDatabase
        // Список не передан, а zaMinut изменился — список заменяется этим одним значением
        val spisokNov = when {
            // Reads the stored row before writing. Stored 30 with `zaMinut = 15` and no list
            // replaces the list with `[15]`; an equal value leaves the list alone. Because
            // `zaMinut` defaults to null, calling without it on a task reminded at 30 minutes
            // yields an empty list, which clears both `za_minut` and `za_spisok`.
            zaSpisok != null -> zaSpisok
            else -> if (zaMinut != delo(id)?.zaMinut) listOfNotNull(zaMinut) else null
        }
        return baza.update(
            "dela",
            polya(tekst, den, vremya, povtor, zaMinut, vazhnoe, zametka, spisokNov, metka, fokus),
            "id = ?", arrayOf(id.toString())
        )
    }

    // Перенос на другой день; перенос на более поздний день
    // увеличивает счётчик переносов
    fun perenesti(id: Long, den: String) {
        // The old row is read first to compare days. A missing id still runs the update, which
        // matches nothing.
        val bylo = delo(id)
        val baza = writableDatabase
        baza.update(
            "dela",
            ContentValues().apply {
                put("den", den)
                // Day strings compare as text in date order. Only a move to a later day counts as
                // a postponement; moving earlier or to the same day leaves the counter as it is.
                if (bylo != null && den > bylo.den) {
                    put("perenoseno", bylo.perenoseno + 1)
                }
            },
            "id = ?", arrayOf(id.toString())
        )
    }

    /**
     * Not-done "someday" tasks visible to me, newest first by id.
     */
    fun kogdaNibud(): List<Delo> = spisok(
        "SELECT $POLYA FROM dela WHERE sdelano = 0 AND den = ? " +
        "AND ${moi()} ORDER BY id DESC",
        arrayOf(KOGDA_NIBUD)
    )

    /**
     * Not filtered by owner, so any row id resolves. Null when the row is absent.
     */
    fun delo(id: Long): Delo? =
        spisok("SELECT $POLYA FROM dela WHERE id = ?", arrayOf(id.toString())).firstOrNull()

    /**
     * When `chi` is given, that person's filter replaces mine. Within a day, not-done tasks come
     * before done ones, and untimed tasks come last because `'99:99'` sorts after any `HH:mm`
     * string.
     */
    fun zaDni(ot: LocalDate, po: LocalDate, chi: String? = null): List<Delo> = spisok(
        "SELECT $POLYA FROM dela WHERE den >= ? AND den <= ? AND " +
        "${if (chi != null) chi(chi) else moi()} " +
        "ORDER BY den, sdelano, COALESCE(vremya,'99:99'), id",
        arrayOf(ot.toString(), po.toString())
    )

    /**
     * Дела за дни, о которых напоминать мне: данные мне, или ни для кого
     * не назначенные и при этом мои или общие.
     */
    fun moiZaDni(ot: LocalDate, po: LocalDate): List<Delo> = spisok(
        "SELECT $POLYA FROM dela WHERE den >= ? AND den <= ? AND " +
        "${moiNapominat()} ORDER BY den, sdelano, COALESCE(vremya,'99:99'), id",
        arrayOf(ot.toString(), po.toString())
    )

    // Невыполненные дела, которые я поставил другим
    fun postavlennyeMnojuDrugim(): List<Delo> {
        // Without an own id there is no author to match, so the result is empty. Both NULL and
        // empty `dlya_id` count as unassigned.
        val yaId = ya() ?: return emptyList()
        return spisok(
            "SELECT $POLYA FROM dela WHERE sdelano = 0 AND avtor_id = ? " +
            "AND dlya_id IS NOT NULL AND dlya_id != '' AND dlya_id != ? " +
            "ORDER BY den, COALESCE(vremya,'99:99'), id",
            arrayOf(yaId, yaId)
        )
    }

    // id невыполненных дел, о которых напоминать не мне
    fun nesdelannyeChuzhieId(): List<Long> =
        readableDatabase.rawQuery(
            "SELECT id FROM dela WHERE sdelano = 0 AND NOT (${moiNapominat()})", null
        ).use { c -> mutableListOf<Long>().also { l -> while (c.moveToNext()) l.add(c.getLong(0)) } }

    // Сколько невыполненных дел на каждый день
    fun skolkoPoDnyam(ot: LocalDate, po: LocalDate): Map<String, Int> =
        readableDatabase.rawQuery(
            "SELECT den, COUNT(*) FROM dela WHERE sdelano = 0 AND den >= ? AND den <= ? " +
            "AND ${moi()} GROUP BY den",
            arrayOf(ot.toString(), po.toString())
        ).use { c ->
            val m = LinkedHashMap<String, Int>()
            // Days with no not-done task are absent from the map, not mapped to 0.
            while (c.moveToNext()) m[c.getString(0)] = c.getInt(1)
            m
        }

    // Сколько всех дел, выполненных и нет, на каждый день
    fun vsegoPoDnyam(ot: LocalDate, po: LocalDate): Map<String, Int> =
        readableDatabase.rawQuery(
            "SELECT den, COUNT(*) FROM dela WHERE den >= ? AND den <= ? " +
            "AND ${moi()} GROUP BY den",
            arrayOf(ot.toString(), po.toString())
        ).use { c ->
            val m = LinkedHashMap<String, Int>()
            // Counts done tasks too, so for the same range and day, this count minus
            // `skolkoPoDnyam` gives the number done.
            while (c.moveToNext()) m[c.getString(0)] = c.getInt(1)
            m
        }

    // Невыполненные дела на сегодня: разовые — на завтра со счётчиком
    // переносов, повторяющиеся — на следующий день повтора
    fun khvostyNaZavtra(segodnya: LocalDate = LocalDate.now()): Int {
        // Tasks are selected before the transaction opens, with the reminder filter, so tasks
        // assigned to others stay on today.
        val zavtra = segodnya.plusDays(1).toString()
        val khvosty = spisok(
            "SELECT $POLYA FROM dela WHERE sdelano = 0 AND den = ? AND ${moiNapominat()}",
            arrayOf(segodnya.toString())
        )
        val baza = writableDatabase
        baza.beginTransaction()
        try {
            for (delo in khvosty) {
                // A one-off task moves to tomorrow and gains one postponement. A repeating task
                // gets the next repeat day computed from today, not from its stored day, and its
                // counter is unchanged.
                if (delo.povtor == Povtor.NET) baza.execSQL(
                    "UPDATE dela SET den = ?, perenoseno = perenoseno + 1 WHERE id = ?",
                    arrayOf<Any>(zavtra, delo.id)
                )
                else baza.execSQL(
                    "UPDATE dela SET den = ? WHERE id = ?",
                    arrayOf<Any>(delo.povtor.sleduyushchiy(segodnya).toString(), delo.id)
                )
            }
            // All moves commit together; an exception inside the loop rolls back every one of
            // them.
            baza.setTransactionSuccessful()
        } finally { baza.endTransaction() }
        // Returns how many tasks were selected, which is the number of updates issued.
        return khvosty.size
    }

    /**
     * All not-done tasks that remind me, with no day limit and no `ORDER BY`.
     */
    fun nesdelannye(): List<Delo> = spisok(
        "SELECT $POLYA FROM dela WHERE sdelano = 0 AND ${moiNapominat()}"
    )

    // Невыполненные дела на сегодня и раньше, о которых напоминать мне
    fun naSegodnya(): List<Delo> = spisok(
        "SELECT $POLYA FROM dela WHERE sdelano = 0 AND den <= ? AND " +
        "${moiNapominat()} ORDER BY den, COALESCE(vremya,'99:99')",
        arrayOf(LocalDate.now().toString())
    )

    // Просроченные дела: разовые — на сегодня со счётчиком переносов,
    // повторяющиеся — на ближайший день повтора не раньше сегодняшнего
    fun perenestiProsrochennoe(segodnya: LocalDate = LocalDate.now()): Int {
        // Compared as a string against `den`, in the same `yyyy-MM-dd` form that
        // `LocalDate.toString` gives.
        val segodnyaStr = segodnya.toString()
        val prosrochennye = spisok(
            "SELECT $POLYA FROM dela WHERE sdelano = 0 AND den < ? AND ${moiNapominat()}",
            arrayOf(segodnyaStr)
        )
        val baza = writableDatabase
        baza.beginTransaction()
        try {
            for (delo in prosrochennye) {
                if (delo.povtor == Povtor.NET) baza.execSQL(
                    "UPDATE dela SET den = ?, perenoseno = perenoseno + 1 WHERE id = ?",
                    arrayOf<Any>(segodnyaStr, delo.id)
                )
                else {
                    // Steps from the stored day until it is no longer before today. If the repeat
                    // adds 7 days and the task is 10 days overdue, it takes two steps and lands 4
                    // days ahead.
                    var den = LocalDate.parse(delo.den)
                    while (den.isBefore(segodnya)) den = delo.povtor.sleduyushchiy(den)!!
                    baza.execSQL("UPDATE dela SET den = ? WHERE id = ?",
                        arrayOf<Any>(den.toString(), delo.id))
                }
            }
            // Either every overdue task is moved or none is.
            baza.setTransactionSuccessful()
        } finally { baza.endTransaction() }
        return prosrochennye.size
    }

    // Отметить выполненным: повторяющееся уходит на следующий день
    // повтора, разовое закрывается
    fun sdelano(id: Long): Delo? {
        // Null only when the id has no row.
        val delo = delo(id) ?: return null

        // Моя собственная просьба здесь не отмечается
        if (MostDannye.etoMoyaProsba(kontekst, gid(id))) return delo

        // Runs before the local change, for repeating and one-off tasks alike.
        MostDannye.otmetitSdelano(kontekst, id)

        // A null next day is how a one-off task is recognized here; such tasks fall through to be
        // closed.
        val sleduyushchiyDen = delo.povtor.sleduyushchiy(LocalDate.parse(delo.den))
        if (sleduyushchiyDen != null) {
            // Пропущенные дни повтора проматываем до сегодняшнего или позже
            var den: LocalDate = sleduyushchiyDen
            // Catches up missed repeats. A daily task stored three days back first steps to two
            // days back, then keeps stepping until it reaches today. It stays not done, and its
            // postponement count resets to 0.
            while (den.isBefore(LocalDate.now())) {
                den = delo.povtor.sleduyushchiy(den)!!
            }
            writableDatabase.update(
                "dela",
                ContentValues().apply {
                    put("den", den.toString())
                    put("perenoseno", 0)
                },
                "id = ?", arrayOf(id.toString())
            )
            // Re-read so the caller sees the new day.
            return delo(id)
        }
        // Разовое — закрываем насовсем
        writableDatabase.update(
            "dela",
            ContentValues().apply {
                // Closing sets the flag and the time together; `vernut` clears both.
                put("sdelano", 1)
                put("sdelano_kogda", System.currentTimeMillis())
            },
            "id = ?", arrayOf(id.toString())
        )
        return delo(id)
    }

    // ── Идентичность дела между телефонами ──────────────────────

    // gid дела по id; null, если дела нет или gid не задан
    fun gid(id: Long): String? =
        readableDatabase.rawQuery("SELECT gid FROM dela WHERE id = ?", arrayOf(id.toString()))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }

    // Выполнено ли дело с этим gid; null, если такого дела нет
    fun sdelanoPoGid(gid: String): Boolean? =
        readableDatabase.rawQuery("SELECT sdelano FROM dela WHERE gid = ?", arrayOf(gid))
            .use { c -> if (c.moveToFirst()) c.getInt(0) == 1 else null }

    // Невыполненные дела на сегодня и раньше, которые мне поставили другие
    fun otDrugih(seg: LocalDate = LocalDate.now()): List<Delo> {
        // Only tasks assigned to me by a different, known author. My own filters from `moi` are
        // not applied.
        val yaId = ya() ?: return emptyList()
        return spisok(
            "SELECT $POLYA FROM dela WHERE sdelano = 0 AND den <= ? AND dlya_id = ? " +
            "AND avtor_id IS NOT NULL AND avtor_id != ? ORDER BY den, COALESCE(vremya,'99:99')",
            arrayOf(seg.toString(), yaId, yaId)
        )
    }

    // Снять отметку о выполнении
    fun vernut(id: Long): Int = writableDatabase.update(
        "dela",
        ContentValues().apply {
            // The completion time is cleared along with the flag, matching what `sdelano` set.
            put("sdelano", 0)
            putNull("sdelano_kogda")
        },
        "id = ?", arrayOf(id.toString())
    )

    /**
     * When the trigger from `vernutTriggeryUdaleniya` exists and the row has a gid, the deletion
     * is also recorded in `udalennye`.
     */
    fun udalit(id: Long): Int =
        writableDatabase.delete("dela", "id = ?", arrayOf(id.toString()))

    // ── Дела для других ─────────────────────────────────────────

    // Сменить, для кого дело, и его видимость
    fun izmenitDlyaKogo(id: Long, dlyaId: String?, vidimost: String): Int =
        writableDatabase.update(
            "dela",
            ContentValues().apply {
                // A null `dlyaId` unassigns the task, making it subject to the author and
                // visibility rules in `moi` and `moiNapominat`.
                put("dlya_id", dlyaId)
                put("vidimost", vidimost)
            },
            "id = ?", arrayOf(id.toString())
        )

    // Триггеры, которые при удалении дела или покупки с gid
    // записывают его в udalennye
    fun vernutTriggeryUdaleniya(db: SQLiteDatabase) {
        // Creates `dela_udalenie` and `pokupki_udalenie`; `IF NOT EXISTS` makes repeated calls do
        // nothing. `julianday('now')` minus the Julian day of the Unix epoch, times milliseconds
        // per day, gives Unix milliseconds, the same unit as `System.currentTimeMillis`. `OR
        // REPLACE` overwrites any row the insert conflicts with.
        for ((tabl, tip) in listOf("dela" to "delo", "pokupki" to "pokupka")) {
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS ${tabl}_udalenie " +
                "AFTER DELETE ON $tabl WHEN OLD.gid IS NOT NULL BEGIN " +
                "INSERT OR REPLACE INTO udalennye (gid, tip, kogda) " +
                "VALUES (OLD.gid, '$tip', " +
                "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)); " +
                "END"
            )
        }
    }

    // Покупки — мои или человека chi
    fun pokupki(chi: String? = null): List<Pokupka> =
        readableDatabase.rawQuery(
            "SELECT id, tekst, kupleno, avtor, avtor_id, dlya_id, vidimost " +
            "FROM pokupki WHERE ${if (chi != null) chi(chi) else moi()} " +
            "ORDER BY kupleno, id", null
        ).use { c ->
            val vse = mutableListOf<Pokupka>()
            // Columns are read by position in the `SELECT` order. Unbought items come first.
            while (c.moveToNext()) vse.add(
                Pokupka(
                    c.getLong(0), c.getString(1), c.getInt(2) == 1,
                    c.getString(3), c.getString(4), c.getString(5), c.getString(6)
                )
            )
            vse
        }

    // Добавляет строки, которых ещё нет среди некупленных (без учёта
    // регистра); возвращает добавленные
    fun dobavitPokupki(
        spisok: List<String>, avtor: String? = null,
        dlyaId: String? = null, vidimost: String? = null
    ): List<String> {
        // Only my unbought items block duplicates, compared in lower case, so an item already
        // bought can be added again.
        val oboyti = pokupki().filter { !it.kupleno }
            .map { it.tekst.lowercase() }.toMutableSet()
        // `add` returns false for a text already in the set, so repeats within the input are
        // dropped as well. `["Milk", " milk ", ""]` with nothing stored adds only `"Milk"`.
        val svezhie = spisok.map { it.trim() }
            .filter { it.isNotEmpty() && oboyti.add(it.lowercase()) }
        // Each item is its own insert, with no transaction, so an exception partway leaves the
        // earlier items stored.
        for (t in svezhie) writableDatabase.insert("pokupki", null, ContentValues().apply {
            put("tekst", t)
            put("sozdano", System.currentTimeMillis())
            avtor?.let { put("avtor", it) }
            // The author name comes from the parameter, not from `Prostranstvo.avtor` as in
            // `dobavit`; the author id still comes from `ya()`.
            ya()?.let { put("avtor_id", it) }
            put("dlya_id", dlyaId)
            put("vidimost", vidimost ?: Prostranstvo.vidimostPoUmolchaniyu(kontekst, "pokupka"))
        })
        return svezhie
    }

    /**
     * `da = false` puts an item back on the list.
     */
    fun kupleno(id: Long, da: Boolean = true): Int =
        writableDatabase.update(
            "pokupki", ContentValues().apply { put("kupleno", if (da) 1 else 0) },
            "id = ?", arrayOf(id.toString())
        )

    fun udalitPokupku(id: Long): Int =
        writableDatabase.delete("pokupki", "id = ?", arrayOf(id.toString()))

    /**
     * Deletes bought items of every owner, not only mine, and returns the count.
     */
    fun ubratKuplennye(): Int =
        writableDatabase.delete("pokupki", "kupleno = 1", null)

    // Копия дел, графиков и особых дней в JSON. gid в копию не попадает
    @Throws(JSONException::class)
    fun vJson(): String {
        // Exports every task regardless of owner. `sdelano_kogda` and `sozdano` are left out;
        // `izJson` fills them with the load time.
        val dela = JSONArray()
        for (delo in spisok("SELECT $POLYA FROM dela ORDER BY id", null)) {
            dela.put(
                JSONObject()
                    .put("tekst", delo.tekst).put("den", delo.den)
                    .put("vremya", delo.vremya ?: JSONObject.NULL)
                    .put("povtor", delo.povtor.kod)
                    .put("sdelano", delo.sdelano)
                    .put("za_minut", delo.zaMinut ?: JSONObject.NULL)
                    .put("vazhnoe", delo.vazhnoe)
                    .put("perenoseno", delo.perenoseno)
                    .put("zametka", delo.zametka ?: JSONObject.NULL)
                    .put("za_spisok", delo.zaSpisok.joinToString(","))
                    .put("metka", delo.metka ?: JSONObject.NULL)
                    .put("fokus", delo.fokus)
                    .put("avtor", delo.avtor ?: JSONObject.NULL)
                    .put("avtor_id", delo.avtorId ?: JSONObject.NULL)
                    .put("dlya_id", delo.dlyaId ?: JSONObject.NULL)
                    .put("vidimost", delo.vidimost ?: JSONObject.NULL)
            )
        }
        val grafiki = JSONArray()
        // `this@Baza` is needed because the local `grafiki` array shadows the method of the same
        // name.
        for (grafik in this@Baza.grafiki()) {
            grafiki.put(
                JSONObject().put("nazvanie", grafik.nazvanie)
                    .put("uzor", grafik.uzor).put("nachalo", grafik.nachalo.toString())
                    .put("konec", grafik.konec?.toString() ?: JSONObject.NULL)
                    .put("vremya", grafik.vremya)
            )
        }
        val osobye = JSONArray()
        for (osobyy in this@Baza.osobye()) {
            osobye.put(
                JSONObject().put("den", osobyy.den.toString())
                    .put("nazvanie", osobyy.nazvanie)
                    .put("cvet", osobyy.cvet)
                    .put("kazhdyy_god", osobyy.kazhdyyGod)
            )
        }
        // `izJson` accepts any format string that starts with `dela-kopiya`.
        return JSONObject()
            .put("format", "dela-kopiya-1")
            .put("sozdano", System.currentTimeMillis())
            .put("dela", dela).put("grafiki", grafiki).put("osobye", osobye)
            .toString(1)
    }

    // Загрузка копии; zamenit — сначала стереть дела, графики и особые дни.
    // Возвращает число дел в копии
    @Throws(JSONException::class)
    fun izJson(tekst: String, zamenit: Boolean): Int {
        val koren = JSONObject(tekst)
        // A wrong or missing format throws `IllegalArgumentException`, not `JSONException`.
        require(koren.optString("format").startsWith("dela-kopiya")) {
            "Это не файл копии «Дел»"
        }
        // `dela` is required and read before the transaction opens, so a copy without it changes
        // nothing. `grafiki` and `osobye` are optional.
        val dela = koren.getJSONArray("dela")
        val baza = writableDatabase
        baza.beginTransaction()
        try {
            // The deletion happens inside the transaction, so any failure later in the load
            // restores the old data.
            if (zamenit) {
                baza.delete("dela", null, null)
                baza.delete("grafiki", null, null)
                baza.delete("osobye", null, null)
            }
            koren.optJSONArray("grafiki")?.let { mas ->
                for (i in 0 until mas.length()) {
                    val grafik = mas.getJSONObject(i)
                    baza.insert("grafiki", null, ContentValues().apply {
                        put("nazvanie", grafik.getString("nazvanie"))
                        put("uzor", grafik.getString("uzor"))
                        put("nachalo", grafik.getString("nachalo"))
                        put("konec", if (grafik.isNull("konec")) null
                            else grafik.getString("konec"))
                        put("vremya", grafik.optString("vremya"))
                        // Every imported schedule is stored as active.
                        put("aktiven", 1)
                    })
                }
            }
            koren.optJSONArray("osobye")?.let { mas ->
                for (i in 0 until mas.length()) {
                    val osobyy = mas.getJSONObject(i)
                    baza.insert("osobye", null, ContentValues().apply {
                        put("den", osobyy.getString("den"))
                        put("nazvanie", osobyy.getString("nazvanie"))
                        put("cvet", osobyy.getLong("cvet"))
                        put("kazhdyy_god", if (osobyy.optBoolean("kazhdyy_god")) 1 else 0)
                    })
                }
            }
            for (i in 0 until dela.length()) {
                val delo = dela.getJSONObject(i)
                baza.insert("dela", null, ContentValues().apply {
                    put("tekst", delo.getString("tekst"))
                    put("den", delo.getString("den"))
                    put("vremya", if (delo.isNull("vremya")) null else delo.getString("vremya"))
                    // A missing repeat code is stored as an empty string.
                    put("povtor", delo.optString("povtor"))
                    put("sdelano", if (delo.optBoolean("sdelano")) 1 else 0)
                    // Время выполнения в копии нет — ставим время загрузки
                    if (delo.optBoolean("sdelano"))
                        put("sdelano_kogda", System.currentTimeMillis())
                    put("za_minut", if (delo.isNull("za_minut")) null else delo.optInt("za_minut"))
                    put("vazhnoe", if (delo.optBoolean("vazhnoe")) 1 else 0)
                    put("perenoseno", delo.optInt("perenoseno"))
                    put("zametka", if (delo.isNull("zametka")) null else delo.optString("zametka"))
                    // An empty list string becomes NULL.
                    put("za_spisok", delo.optString("za_spisok").ifEmpty { null })
                    put("metka", if (delo.isNull("metka")) null else delo.optString("metka"))
                    put("fokus", delo.optInt("fokus"))
                    // Поля владельца пишутся, только если они есть в копии
                    if (!delo.isNull("avtor") && delo.has("avtor"))
                        put("avtor", delo.optString("avtor").ifEmpty { null })
                    if (!delo.isNull("avtor_id") && delo.has("avtor_id"))
                        put("avtor_id", delo.optString("avtor_id").ifEmpty { null })
                    if (!delo.isNull("dlya_id") && delo.has("dlya_id"))
                        put("dlya_id", delo.optString("dlya_id").ifEmpty { null })
                    if (!delo.isNull("vidimost") && delo.has("vidimost"))
                        put("vidimost", delo.optString("vidimost").ifEmpty { "lichnoe" })
                    put("sozdano", System.currentTimeMillis())
                })
            }
            baza.setTransactionSuccessful()
        } finally { baza.endTransaction() }
        // Returns the number of tasks in the copy, whether or not `zamenit` was set.
        return dela.length()
    }
}
