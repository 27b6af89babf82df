/*
 * Keeps this device's state for a shared space in the SharedPreferences file "dela" and bumps a
 * Compose-observed counter when that state changes. It builds outgoing change batches from the
 * dela, pokupki and udalennye tables past a cursor. It applies incoming batches in one
 * transaction, keeping the newer row by izmeneno and collecting what the user should hear about.
 * The lists that primenitDetalno collects are the inputs of the opovestit methods, which turn them
 * into Russian phrases and notifications that are quiet at night. The last part parses spoken
 * phrases for an addressee or a "common" marker by matching every case form of the other
 * participants' names.
 */
package ru.valrevia.dela

import android.content.ContentValues
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * As an object, all state here is process-wide: the counter and the poslednie lists are shared by
 * every caller.
 */
object Prostranstvo {

    // Дневные часы оповещений: с NOVYE_GOLOS_S до NOVYE_GOLOS_DO.
    const val NOVYE_GOLOS_DO = 22
    /**
     * With these values, the day window covers hours 8 through 21, and hour 22 already counts as
     * night.
     */
    const val NOVYE_GOLOS_S = 8

    // — счётчик изменений пространства —
    // Compose следит за ним и перерисовывает экран при каждой смене.
    var izmeneniya: Int by mutableIntStateOf(0)
        private set

    // Что принёс последний приём изменений.
    var poslednieDlyaMenya: List<DlyaMenya> = emptyList()
        private set
    /**
     * Pairs of executor name and task text for my assignments that others completed.
     */
    var poslednieGotovo: List<Pair<String, String>> = emptyList()
        private set
    /**
     * Pairs of author name and text for voice-added tasks; poslednieNovye holds the same kind of
     * pair for new common tasks.
     */
    var poslednieGolosom: List<Pair<String, String>> = emptyList()
        private set
    var poslednieNovye: List<Pair<String, String>> = emptyList()
        private set

    // — локальное состояние (SharedPreferences) —

    private fun prefs(c: Context) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /** Имя автора; null, если пространства нет или имя пустое. */
    fun avtor(c: Context): String? =
        if (id(c) != null) prefs(c).getString("avtor", null)?.takeIf { it.isNotBlank() } else null

    /** id моего пространства; null — я соло. */
    fun id(c: Context): String? = prefs(c).getString("pr_id", null)

    /** Имя моего пространства. */
    fun imya(c: Context): String = prefs(c).getString("pr_imya", "") ?: ""

    /** Код пространства. */
    fun kod(c: Context): String = prefs(c).getString("pr_kod", "") ?: ""

    /** Участник пространства; у записей старого формата (просто имя) id пустой. */
    data class Uchastnik(val id: String, val imya: String)

    /**
     * The stored array may mix objects {id, imya} and bare strings of the old format. For example,
     * [{"id":"abc123","imya":"Оля"},"Петя"] gives Uchastnik("abc123","Оля") and
     * Uchastnik("","Петя").
     */
    fun uchastniki(c: Context): List<Uchastnik> = try {
        val arr = JSONArray(prefs(c).getString("pr_uchastniki", "[]"))
        (0 until arr.length()).map { i ->
            arr.optJSONObject(i)?.let {
                Uchastnik(it.getString("id"), it.getString("imya"))
            } ?: Uchastnik("", arr.getString(i))
        }
    } catch (e: Exception) {
        // The result is all or nothing: malformed JSON or an object missing "id" or "imya" throws,
        // and the whole list becomes empty.
        emptyList()
    }

    /** Остальные участники (без меня). */
    fun drugie(c: Context): List<Uchastnik> =
        uchastniki(c).filter { it.id.isNotEmpty() && it.id != moyId(c) }

    /** Имя участника по id (null — не в списке). */
    fun imyaPoId(c: Context, id: String?): String? =
        uchastniki(c).find { it.id == id }?.imya

    /** Мой id. null — я соло или id ещё не известен. */
    fun moyId(c: Context): String? {
        // The solo check comes first, so no id is reported while no space is stored.
        if (id(c) == null) return null
        val v = prefs(c).getString("pr_ya", null)
        // принимаю только значение правильного вида
        return v?.takeIf { it.matches(Regex("^[a-z0-9]{6,24}$")) }
    }

    // — адресные дела —

    /**
     * Будильник и напоминание — моё, только если дело адресовано мне, общее
     * или поставлено мной (или без автора). Соло (moyId == null) — всё моё.
     */
    fun etoMoyoDlyaBudilnika(c: Context, d: Delo): Boolean {
        // When solo, every task rings.
        val ya = moyId(c) ?: return true
        // An explicit addressee decides alone. A task addressed to someone else is not mine even
        // if it is common.
        d.dlyaId?.takeIf { it.isNotEmpty() }?.let { return it == ya }
        // A common task without an addressee rings for everyone.
        if (d.vidimost == "obshchee") return true
        val avtor = d.avtorId?.takeIf { it.isNotEmpty() }
        // A missing or empty author counts as mine, as does my own author id.
        return avtor == null || avtor == ya
    }

    /** Это я поставил дело другому участнику. */
    fun yaPostavilDrugomu(c: Context, d: Delo): Boolean {
        val ya = moyId(c) ?: return false
        return d.dlyaId?.takeIf { it.isNotEmpty() } != null
            && d.avtorId == ya && d.dlyaId != ya
    }

    /** Дело поставил мне другой участник. */
    fun komuPostavlenoMne(c: Context, d: Delo): Boolean {
        val ya = moyId(c) ?: return false
        return d.dlyaId == ya && !d.avtorId.isNullOrEmpty() && d.avtorId != ya
    }

    // — видимость по умолчанию и разрешения —

    /**
     * Видимость по умолчанию для нового дела; хранится отдельно для каждого типа.
     * Покупки по умолчанию — «в общее», остальное — лично.
     */
    fun vidimostPoUmolchaniyu(c: Context, tip: String): String =
        prefs(c).getString("vid_$tip", if (tip == "pokupka") "obshchee" else "lichnoe") ?: "lichnoe"

    fun zapisatVidimost(c: Context, tip: String, v: String) {
        // The value is stored as given, without checking it against "obshchee" or "lichnoe".
        prefs(c).edit().putString("vid_$tip", v).apply()
    }

    /** Кому я разрешил видеть свои личные дела. */
    fun razreshayu(c: Context): Set<String> =
        prefs(c).getStringSet("pr_razreshayu", emptySet())!!

    /** Открыть участнику свои личные дела или закрыть их. */
    fun razreshit(c: Context, id: String, da: Boolean) {
        // This builds a new set with + or - instead of editing the set returned by getStringSet.
        // Adding an id already present, or removing an absent one, leaves the set unchanged.
        prefs(c).edit().putStringSet("pr_razreshayu", if (da) razreshayu(c) + id else razreshayu(c) - id).apply()
    }

    /** Кто разрешил мне видеть свои личные дела. */
    fun mneRazreshili(c: Context): Set<String> =
        prefs(c).getStringSet("pr_mne", emptySet())!!

    /** Запомнить пространство после создания или вступления; курсоры сбрасываются. */
    fun zapomnit(
        c: Context, id: String, imya: String, kod: String,
        avtor: String, ya: String, uchastniki: JSONArray,
    ) {
        // Both cursors are reset to 0, so kursor() and otpravleno() return 0 until the next
        // zapomnitKursor.
        prefs(c).edit()
            .putString("pr_id", id)
            .putString("pr_imya", imya)
            .putString("pr_kod", kod)
            .putString("avtor", avtor)
            .putString("pr_ya", ya)
            .putString("pr_uchastniki", uchastniki.toString())
            .putLong("pr_kursor", 0L)
            .putLong("pr_otpravleno", 0L)
            .apply()
        // apply() updates the in-memory preferences at once, so anything redrawn from this
        // increment reads the new values.
        izmeneniya++
    }

    /** Запомнить свежий состав участников и их разрешения. */
    fun zapomnitSostav(
        c: Context, b: Baza, uchastniki: JSONArray,
        razreshayu: Set<String>, mne: Set<String>,
    ) {
        // The old set must be read before the overwrite, because the difference between old and
        // new is what finds revocations.
        val bylo = mneRazreshili(c)
        prefs(c).edit()
            .putString("pr_uchastniki", uchastniki.toString())
            .putStringSet("pr_razreshayu", razreshayu)
            .putStringSet("pr_mne", mne)
            .apply()
        // кто отозвал разрешение — убираю с телефона его личные дела
        (bylo - mne).forEach { ubratChuzhieLichnye(b, it, moyId(c)) }
        izmeneniya++
    }

    /**
     * Удаляет личные дела и покупки автора, кроме адресованных мне.
     * Триггеры удаления на это время снимаются и потом возвращаются.
     */
    private fun ubratChuzhieLichnye(b: Baza, avtorId: String, yaId: String?) {
        // An author id of any other shape returns without deleting anything.
        if (!avtorId.matches(Regex("^[a-z0-9]{6,24}$"))) return
        val db = b.writableDatabase
        // The two delete triggers are dropped so they do not fire for these local purges.
        // vernutTriggeryUdaleniya puts them back.
        db.execSQL("DROP TRIGGER IF EXISTS dela_udalenie")
        db.execSQL("DROP TRIGGER IF EXISTS pokupki_udalenie")
        try {
            for (table in listOf("dela", "pokupki")) {
                // The table name comes only from the fixed list, and both values are bound. The IS
                // NULL branch is needed because NULL <> ? is never true in SQL. When solo, the
                // empty string is bound, so rows whose dlya_id is '' are kept.
                db.execSQL(
                    "DELETE FROM " + table +
                        " WHERE avtor_id = ? AND vidimost = 'lichnoe' AND (dlya_id IS NULL OR dlya_id <> ?)",
                    arrayOf(avtorId, yaId ?: ""),
                )
            }
        } finally {
            // The finally block restores the triggers even when a DELETE throws.
            b.vernutTriggeryUdaleniya(db)
        }
    }

    /** Забыть пространство. */
    fun zabyt(c: Context) {
        // The "avtor" key, the cursors and the vid_ defaults are left in place. avtor() hides the
        // name through the pr_id check, and zapomnit resets the cursors.
        prefs(c).edit().remove("pr_id").remove("pr_imya").remove("pr_kod")
            .remove("pr_uchastniki").remove("pr_ya").remove("pr_razreshayu").remove("pr_mne").apply()
        izmeneniya++
    }

    /** Курсоры: до какой метки получено и до какой отправлено. */
    fun kursor(c: Context): Long = prefs(c).getLong("pr_kursor", 0L)
    fun otpravleno(c: Context): Long = prefs(c).getLong("pr_otpravleno", 0L)
    /**
     * Both cursors are written together. izmeneniya is not bumped, so the screen does not redraw
     * for a cursor move alone.
     */
    fun zapomnitKursor(c: Context, kursor: Long, otpravleno: Long) {
        prefs(c).edit().putLong("pr_kursor", kursor).putLong("pr_otpravleno", otpravleno).apply()
    }

    // — сборка своих изменений для отправки —

    /**
     * Изменения после [posle]. Возвращает (массив, новый курсор = max метка).
     * Удалённые — отдельными маленькими записями udaleno:true.
     */
    fun izmeneniyaPosle(b: Baza, posle: Long): Pair<JSONArray, Long> {
        // Three queries each take rows strictly after posle, and max tracks the largest stamp
        // seen. For example, with posle 100, a task at 120, a purchase at 150 and a deletion at
        // 130, the cursor returned is 150. With no rows, posle comes back unchanged.
        val arr = JSONArray()
        var max = posle
        val db = b.readableDatabase

        // Rows without a gid are never sent. The getX indexes below follow this SELECT order, so
        // reordering the columns means renumbering every read.
        db.rawQuery("SELECT gid, izmeneno, avtor, tekst, den, vremya, povtor, sdelano, za_minut, vazhnoe, perenoseno, zametka, za_spisok, metka, avtor_id, dlya_id, vidimost, fokus FROM dela WHERE izmeneno > ? AND gid IS NOT NULL", arrayOf(posle.toString())).use { c ->
            while (c.moveToNext()) {
                // Math.max keeps the cursor from ever moving below posle.
                max = Math.max(max, c.getLong(1))
                arr.put(
                    JSONObject()
                        .put("gid", c.getString(0)).put("tip", "delo").put("izmeneno", c.getLong(1))
                        .put("avtor", c.getString(2) ?: "")
                        .put("avtor_id", c.getString(14) ?: "").put("dlya_id", c.getString(15) ?: "")
                        .put("vidimost", c.getString(16) ?: "lichnoe")
                        .put(
                            "dannye", JSONObject()
                                .put("tekst", c.getString(3)).put("den", c.getString(4))
                                .put("vremya", c.getString(5) ?: JSONObject.NULL)
                                .put("povtor", c.getString(6)).put("sdelano", c.getInt(7))
                                .put("za_minut", if (c.isNull(8)) JSONObject.NULL else c.getInt(8))
                                .put("vazhnoe", c.getInt(9)).put("perenoseno", c.getInt(10))
                                .put("zametka", c.getString(11) ?: JSONObject.NULL)
                                .put("za_spisok", c.getString(12) ?: JSONObject.NULL)
                                .put("metka", c.getString(13) ?: JSONObject.NULL)
                                .put("fokus", c.getInt(17))
                        )
                )
            }
        }

        db.rawQuery("SELECT gid, izmeneno, avtor, tekst, kupleno, avtor_id, dlya_id, vidimost FROM pokupki WHERE izmeneno > ? AND gid IS NOT NULL", arrayOf(posle.toString())).use { c ->
            while (c.moveToNext()) {
                max = Math.max(max, c.getLong(1))
                arr.put(
                    JSONObject()
                        .put("gid", c.getString(0)).put("tip", "pokupka").put("izmeneno", c.getLong(1))
                        .put("avtor", c.getString(2) ?: "")
                        .put("avtor_id", c.getString(5) ?: "").put("dlya_id", c.getString(6) ?: "")
                        .put("vidimost", c.getString(7) ?: "obshchee")
                        .put(
                            "dannye", JSONObject()
                                .put("tekst", c.getString(3)).put("kupleno", c.getInt(4))
                        )
                )
            }
        }

        // Deletions use kogda both as their stamp and as izmeneno, and they carry tip as stored
        // but no other data.
        db.rawQuery("SELECT gid, tip, kogda FROM udalennye WHERE kogda > ?", arrayOf(posle.toString())).use { c ->
            while (c.moveToNext()) {
                max = Math.max(max, c.getLong(2))
                arr.put(
                    JSONObject()
                        .put("gid", c.getString(0)).put("tip", c.getString(1)).put("izmeneno", c.getLong(2))
                        .put("udaleno", true)
                )
            }
        }

        return arr to max
    }

    // — применение пришедших изменений —

    /** Дело или покупка, поставленные мне другим участником. */
    data class DlyaMenya(
        val avtor: String,
        val tip: String,
        val tekst: String,
        val den: String? = null,
        val vremya: String? = null,
    )

    /**
     * vsego counts inserts, updates and deletions actually performed. Skipped older records and
     * deletions of unknown gids are not counted.
     */
    data class Primeneno(
        val vsego: Int,
        val dlyaMenya: List<DlyaMenya>,
        val gotovo: List<Pair<String, String>>,
        val golosom: List<Pair<String, String>>,
        val novye: List<Pair<String, String>>,
    )

    /** Применить пришедшие изменения; возвращает число применённых записей. */
    fun primenit(c: Context, b: Baza, izm: JSONArray, pervayaSinhr: Boolean = false): Int =
        primenitDetalno(c, b, izm, pervayaSinhr).vsego

    /**
     * Применяет изменения, которые новее локальных, в одной транзакции и собирает,
     * о чём оповестить. При первой синхронизации записи старше трёх часов
     * не попадают в «для меня».
     */
    fun primenitDetalno(c: Context, b: Baza, izm: JSONArray, pervayaSinhr: Boolean = false): Primeneno {
        // The writable handle is taken once and shared by every query and write in the loop below.
        val db = b.writableDatabase
        val ya = moyId(c)
        // One timestamp serves as sozdano for inserts and as "now" for every three-hour freshness
        // check.
        val sejchas = System.currentTimeMillis()
        val dlyaMenya = ArrayList<DlyaMenya>()   // назначения мне в этом приёме
        val gotovoMne = ArrayList<Pair<String, String>>()  // мои поручения, выполненные другими
        val golosomMne = ArrayList<Pair<String, String>>() // дела, добавленные голосом
        // This collects new common tasks from others, excluding voice-added ones, which go to
        // golosomMne instead.
        var novyeVKruge = ArrayList<Pair<String, String>>() // новые общие дела от других
        var n = 0

        // The whole batch commits or rolls back together. An exception from a malformed record
        // aborts all of it, propagates to the caller, and leaves the poslednie fields untouched.
        db.beginTransaction()
        try {
            for (i in 0 until izm.length()) {
                val o = izm.getJSONObject(i)
                val gid = o.getString("gid")
                // Any tip other than "pokupka" lands in dela.
                val tablica = if (o.getString("tip") == "pokupka") "pokupki" else "dela"
                val izmeneno = o.getLong("izmeneno")

                // Local rows are matched only by gid, and the local integer id is kept for the
                // reminder calls and for the update.
                val tekushchee = db.rawQuery("SELECT id, izmeneno FROM $tablica WHERE gid = ?", arrayOf(gid)).use { c ->
                    if (c.moveToFirst()) c.getLong(0) to c.getLong(1) else null
                }

                // Last writer wins by izmeneno, and ties keep the local row. For example, local
                // 200 against incoming 200 skips the record.
                if (tekushchee != null && tekushchee.second >= izmeneno) continue // локальная запись не старше

                // A deletion of a gid this device does not have is a no-op and is not counted.
                if (o.optBoolean("udaleno")) {
                    if (tekushchee != null) {
                        // The reminder is removed before the row is deleted, while the local id is
                        // still valid.
                        if (tablica == "dela") Napominaniya.snyat(c, tekushchee.first) // удалённое уже не напомнит
                        db.delete(tablica, "id = ?", arrayOf(tekushchee.first.toString()))
                        n++
                    }
                    continue
                }

                // From here on, the record is a full insert or update and must carry a "dannye"
                // object.
                val d = o.getJSONObject("dannye")
                val dlyaId = o.optString("dlya_id")
                val avtorId = o.optString("avtor_id")
                // "Кто-то" is the fallback that rod() recognises and turns into «кого-то».
                val avtorImya = o.optString("avtor").ifEmpty { "Кто-то" }
                val den = if (tablica == "dela") d.getString("den") else null
                val vremya = if (tablica == "dela" && !d.isNull("vremya")) d.getString("vremya") else null
                // svezhee is always true outside the first sync. On the first sync, a record
                // counts only if it is under 3 hours old (10 800 000 ms), so an assignment from
                // yesterday is not announced.
                val svezhee = !pervayaSinhr || sejchas - izmeneno < 3 * 3600_000L

                val cv = ContentValues().apply {
                    put("gid", gid); put("izmeneno", izmeneno)
                    // Empty strings are stored as SQL NULL, matching how izmeneniyaPosle sends
                    // NULL back as "".
                    put("avtor", o.optString("avtor").takeIf { it.isNotEmpty() })
                    put("avtor_id", avtorId.takeIf { it.isNotEmpty() })
                    put("dlya_id", dlyaId.takeIf { it.isNotEmpty() })
                    // Missing visibility defaults per table, mirroring the defaults used when
                    // sending.
                    put("vidimost", o.optString("vidimost").ifEmpty { if (tablica == "pokupki") "obshchee" else "lichnoe" })
                    put("tekst", d.getString("tekst"))
                    if (tablica == "pokupki") {
                        put("kupleno", d.optInt("kupleno"))
                    } else {
                        put("den", den)
                        put("vremya", vremya)
                        put("povtor", d.optString("povtor"))
                        put("sdelano", d.optInt("sdelano"))
                        // The isNull checks keep SQL NULL distinct from 0 or an empty string for
                        // the nullable columns.
                        put("za_minut", if (d.isNull("za_minut")) null else d.optInt("za_minut"))
                        put("vazhnoe", d.optInt("vazhnoe"))
                        put("perenoseno", d.optInt("perenoseno"))
                        put("zametka", if (d.isNull("zametka")) null else d.optString("zametka"))
                        put("za_spisok", if (d.isNull("za_spisok")) null else d.optString("za_spisok"))
                        put("metka", if (d.isNull("metka")) null else d.optString("metka"))
                        put("fokus", d.optInt("fokus"))
                    }
                }

                if (tekushchee == null) {
                    // sozdano is set only on insert. On update, cv has no sozdano, so the original
                    // creation time stays.
                    cv.put("sozdano", sejchas)
                    db.insert(tablica, null, cv)
                    // свежее дело, добавленное голосом другим участником, — общее или мне
                    if (tablica == "dela" && d.optInt("golos") == 1 && avtorId != ya &&
                        (dlyaId.isEmpty() && o.optString("vidimost") == "obshchee" || dlyaId == ya)
                        && sejchas - izmeneno < 3 * 3600_000L) {
                        golosomMne.add(avtorImya to d.getString("tekst"))
                    }
                    // свежее невыполненное общее дело от другого участника
                    if (tablica == "dela" && ya != null && avtorId.isNotEmpty() && avtorId != ya
                        && dlyaId.isEmpty() && o.optString("vidimost") == "obshchee"
                        && d.optInt("sdelano") == 0 && d.optInt("golos") != 1
                        && sejchas - izmeneno < 3 * 3600_000L
                    ) {
                        novyeVKruge.add(avtorImya to d.getString("tekst"))
                    }
                    // The "done" flag is kupleno for purchases and sdelano for tasks. Items
                    // already done at arrival produce no notice.
                    if (ya != null && dlyaId == ya && avtorId != ya) {
                        val pole = if (tablica == "pokupki") "kupleno" else "sdelano"
                        // уже сделанное не оповещает
                        if (d.optInt(pole) == 0 && svezhee)
                            dlyaMenya.add(
                                DlyaMenya(
                                    avtorImya,
                                    o.getString("tip"),
                                    d.getString("tekst"),
                                    den,
                                    vremya
                                )
                            )
                    }
                    // An insert never goes through the comparison below, because there is no
                    // earlier state to compare.
                    n++; continue
                }

                // Запись уже есть: сравниваю прежнее состояние с пришедшим до замены.
                if (tablica == "dela" && ya != null) {
                    // The old state has to be read before db.update at the end, because the update
                    // overwrites it.
                    val stary = db.rawQuery(
                        "SELECT sdelano, dlya_id, den, povtor FROM dela WHERE id = ?",
                        arrayOf(tekushchee.first.toString())
                    ).use { sc ->
                        if (sc.moveToFirst()) listOf(
                            sc.getInt(0).toString(),
                            sc.getString(1) ?: "",
                            sc.getString(2) ?: "",
                            sc.getString(3) ?: ""
                        )
                        else null
                    }
                    // A missing row gives empty defaults, which count as "not done, no addressee,
                    // no day".
                    val bylo = stary?.get(0) == "1"
                    val dlyaIdBylo = stary?.get(1) ?: ""
                    val otDlya = stary?.get(2) ?: ""

                    val sdelano = d.optInt("sdelano") == 1
                    val povtorDela = d.optString("povtor")
                    val perenoseno = d.optInt("perenoseno")
                    // дело было моим и ушло другому — снимаю напоминание
                    if (ya == dlyaIdBylo && dlyaId != ya) Napominaniya.snyat(c, tekushchee.first)
                    // дело только что назначили мне
                    if (dlyaIdBylo != ya && dlyaId == ya && avtorId != ya
                        && !sdelano && svezhee)
                        dlyaMenya.add(DlyaMenya(avtorImya, "delo", d.getString("tekst"), den, vremya))
                    // исполнитель отметил дело выполненным
                    val vypolneno = !bylo && sdelano
                    // повторяющееся дело сдвинулось на следующий срок без переноса — значит, выполнено
                    val povtorSdvinulsya = !bylo && !sdelano && povtorDela.isNotEmpty() &&
                        den != null && den > otDlya && perenoseno == 0
                    // моё поручение другому выполнено
                    if (avtorId == ya && dlyaId.isNotEmpty() && dlyaId != ya
                        && (vypolneno || povtorSdvinulsya)
                    ) {
                        // The executor's name comes from the local participant list, with
                        // "Исполнитель" when it is unknown there.
                        gotovoMne.add((imyaPoId(c, dlyaId) ?: "Исполнитель") to d.getString("tekst"))
                        Napominaniya.snyatDedlayn(c, tekushchee.first)
                    }
                } else if (tablica == "pokupki" && ya != null) {
                    // A missing row, or a NULL dlya_id, becomes "", so any addressing to me counts
                    // as new.
                    val dlyaIdBylo = db.rawQuery(
                        "SELECT dlya_id FROM pokupki WHERE id = ?",
                        arrayOf(tekushchee.first.toString())
                    ).use { pc -> if (pc.moveToFirst()) pc.getString(0) else null } ?: ""
                    // покупку только что назначили мне
                    if (dlyaIdBylo != ya && dlyaId == ya && avtorId != ya
                        && d.optInt("kupleno") == 0 && svezhee)
                        dlyaMenya.add(DlyaMenya(avtorImya, "pokupka", d.getString("tekst")))
                }
                // The update replaces every column present in cv. Columns not in cv, such as
                // sozdano and id, keep their values.
                db.update(tablica, cv, "id = ?", arrayOf(tekushchee.first.toString()))
                n++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // These are assigned only after the transaction has ended without an exception.
        poslednieDlyaMenya = dlyaMenya
        poslednieGotovo = gotovoMne
        poslednieGolosom = golosomMne
        poslednieNovye = novyeVKruge
        return Primeneno(n, dlyaMenya, gotovoMne, golosomMne, novyeVKruge)
    }

    /**
     * Срок словами: «сегодня»/«завтра»/«послезавтра» или дата; со временем, если оно задано.
     * Без даты или с датой 2099-12-31 — пустая строка.
     */
    fun srokSlovami(den: String?, vremya: String?, seg: LocalDate = LocalDate.now()): String {
        // An empty day or the KOGDA_NIBUD marker gives "", and so does an unparseable day.
        if (den.isNullOrBlank() || den == Baza.KOGDA_NIBUD) return ""
        val d = runCatching { LocalDate.parse(den) }.getOrNull() ?: return ""
        // Days past the day after tomorrow, and past days, are printed as the day number and full
        // month name in the ru locale.
        val slovo = when (d) {
            seg -> "сегодня"
            seg.plusDays(1) -> "завтра"
            seg.plusDays(2) -> "послезавтра"
            else -> d.format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))
        }
        // The leading comma is there because the result is appended directly after the task text.
        // For example, tomorrow with "09:30" gives ", завтра в 09:30", and without a time ", на
        // завтра".
        return if (vremya.isNullOrBlank()) ", на $slovo" else ", $slovo в $vremya"
    }

    /**
     * Фраза для озвучивания задач, назначенных мне: одна — полностью,
     * несколько — первые три со сроками и число остальных.
     */
    fun frazaDlyaMenya(
        kto: String,
        spisok: List<DlyaMenya>,
        seg: LocalDate = LocalDate.now(),
    ): String = if (spisok.size == 1) {
        // Exactly one item gets the full sentence. Any other size, including an empty list, takes
        // the list branch. For example, five items give the first three joined by "; " and " — и
        // ещё 2".
        val d = spisok[0]
        "Новая задача для вас от ${rod(kto)}: ${d.tekst}${srokSlovami(d.den, d.vremya, seg)}."
    } else {
        val perechen = spisok.take(3).joinToString("; ") {
            "${it.tekst}${srokSlovami(it.den, it.vremya, seg)}"
        } + if (spisok.size > 3) " — и ещё ${spisok.size - 3}" else ""
        "Новые задачи для вас от ${rod(kto)}: $perechen."
    }

    /** Уведомления о назначенном мне: по одному на автора и тип. Ночью (с 22 до 8) — тихо. */
    fun opovestit(c: Context, novoe: List<DlyaMenya>, chas: Int = LocalTime.now().hour) {
        // Night is any hour outside 8..21. The chas parameter lets a caller pass the hour instead
        // of reading the clock.
        val nochyu = chas !in 8 until 22

        // There is one notification per (author, type) pair, so tasks and purchases from the same
        // author are shown separately.
        for ((kogo, gruppa) in novoe.groupBy { it.avtor to it.tip }) {
            val (kto, tip) = kogo
            val gid = kto + tip + gruppa.joinToString("|") { it.tekst }
            // floorMod keeps the offset in 0..3999 even for a negative hashCode (−5 gives 3995),
            // so ids fall in 660000..663999. The same author, type and texts always give the same
            // id.
            val nomerUv = 660_000 + Math.floorMod(gid.hashCode(), 4000)

            if (tip == "pokupka") {
                // Purchase texts are lowercased and joined with commas, and the same text is used
                // for speech.
                val tekstUv = "Внимание! $kto добавил${okonchanie(kto)} для вас покупки: " +
                    gruppa.joinToString(", ") { it.tekst.lowercase() } + "."
                Podtalkivanie.pokazat(
                    c, nomerUv, "📩 $kto — для вас", tekstUv,
                    zvonok = !nochyu, golos = tekstUv, bezGolosa = nochyu,
                )
                Sbor.sobytie(c, "dlya_menya", "pokupka:${gruppa.size}")
            } else {
                val zvuk = frazaDlyaMenya(kto, gruppa)
                // Each line is "• text (day time)". The KOGDA_NIBUD day and missing parts are
                // dropped, and the parentheses are omitted when nothing is left.
                val tekst = gruppa.joinToString("\n") { d ->
                    val kogda = listOf(d.den?.takeIf { it != Baza.KOGDA_NIBUD }, d.vremya)
                        .filterNotNull().joinToString(" ")
                    "• ${d.tekst}" + if (kogda.isNotEmpty()) " ($kogda)" else ""
                }
                Podtalkivanie.pokazat(
                    c, nomerUv,
                    if (gruppa.size == 1) "📩 Новая задача от $kto"
                    else "📩 Новые задачи от $kto (${gruppa.size})",
                    tekst = tekst,
                    zvonok = !nochyu, golos = zvuk, bezGolosa = nochyu,
                )
                Sbor.sobytie(c, "dlya_menya", "delo:${gruppa.size}" + if (nochyu) " (ночь)" else "")
            }
        }
    }

    /** Уведомления о делах, добавленных голосом; озвучивается текст без начальных значков. */
    fun opovestitGolosom(
        c: Context,
        spisok: List<Pair<String, String>>,
    ) {
        for ((kto, tekst) in spisok) {
            // This strips leading characters that are neither letters nor «, such as an emoji
            // prefix, only for the spoken version. There is no night check here: zvonok is always
            // true. The ids fall in 668000..668999.
            val bezZnakov = tekst.replace(Regex("^[^\\p{L}«]+"), "")
            Podtalkivanie.pokazat(
                c, 668_000 + Math.floorMod(tekst.hashCode(), 1000),
                zagolovok = "📢 $kto", tekst = tekst,
                golos = bezZnakov, zvonok = true,
            )
            Sbor.sobytie(c, "golosom", kto)
        }
    }

    /**
     * Фраза о новых общих делах. Если имя автора начинается не с буквы,
     * автор называется роботом.
     */
    fun frazaNovye(kto: String, dela: List<String>): String {
        // This is computed on the raw trimmed name, before non-letters are stripped. For example,
        // "🤖 Бот" is not letter-first, so the phrase ends «От робота «Бот»».
        val imyaSBukvy = kto.trim().firstOrNull()?.isLetter() == true
        // This shadows the parameter. An empty result after stripping falls back to "Кто-то".
        val kto = kto.replace(Regex("^[^\\p{L}]+"), "").trim().ifEmpty { "Кто-то" }
        val tekst = dela.map { it.replace(Regex("^[^\\p{L}«]+"), "").trim() }
        return (if (tekst.size == 1) "Новое дело: ${tekst[0]}."
        else "Новые дела: " + tekst.take(3).joinToString("; ") +
            if (tekst.size > 3) " — и ещё ${tekst.size - 3}." else ".") +
            if (!imyaSBukvy) " От робота «$kto»."
            else " Добавил${okonchanie(kto)} $kto."
    }

    /**
     * Notices are grouped by author only, so the id (667000..667999) depends on the author alone.
     */
    fun opovestitNovye(c: Context, spisok: List<Pair<String, String>>, chas: Int = LocalTime.now().hour) {
        val nochyu = chas !in 8 until 22
        for ((kto, dela) in spisok.groupBy({ it.first }, { it.second })) {
            val zvuk = frazaNovye(kto, dela)
            Podtalkivanie.pokazat(
                c, 667_000 + Math.floorMod(kto.hashCode(), 1000),
                zagolovok = "🆕 Новое дело — $kto",
                tekst = dela.joinToString("\n") { "• $it" },
                zvonok = !nochyu, golos = zvuk, bezGolosa = nochyu,
            )
            Sbor.sobytie(c, "novoe_delo", "$kto: ${dela.size}" + if (nochyu) " (ночь, без голоса)" else "")
        }
    }

    /** Фраза о выполненных исполнителем моих задачах. */
    fun frazaGotovo(kto: String, zadachi: List<String>): String =
        if (zadachi.size == 1) "$kto выполнил${okonchanie(kto)} вашу задачу: ${zadachi[0]}."
        else "$kto выполнил${okonchanie(kto)} ${Slova.zadach(zadachi.size)}: " +
            zadachi.take(3).joinToString("; ") +
            if (zadachi.size > 3) " — и ещё ${zadachi.size - 3}." else "."

    fun opovestitGotovo(c: Context, gotovo: List<Pair<String, String>>, chas: Int = LocalTime.now().hour) {
        val nochyu = chas !in 8 until 22
        for ((kto, spisok) in gotovo.groupBy({ it.first }, { it.second })) {
            val zvuk = frazaGotovo(kto, spisok)
            // The id mixes the author and all texts, giving the range 665000..666999.
            val nomerUv = 665_000 + Math.floorMod((kto + spisok.joinToString("|")).hashCode(), 2000)
            Podtalkivanie.pokazat(
                c, nomerUv, "✅ $kto — задача выполнена",
                tekst = spisok.joinToString("\n") { "✓ $it" },
                zvonok = !nochyu, golos = zvuk, bezGolosa = nochyu,
            )
            Sbor.sobytie(c, "gotovo_ot", "$kto: ${spisok.size}" + if (nochyu) " (ночь)" else "")
        }
    }

    /** Фраза о вышедшем сроке поручения. */
    fun frazaDedlayn(kto: String, d: Delo): String =
        "Срок задачи вышел. $kto ещё не выполнил${okonchanie(kto)}: ${d.tekst}."

    /**
     * The name is looked up by the task's dlyaId. The time is shown as the deadline when it is
     * set, and otherwise the day is. The id falls in 669000..670999, keyed by local id, day and
     * time.
     */
    fun opovestitDedlayn(c: Context, d: Delo, chas: Int = LocalTime.now().hour) {
        val nochyu = chas !in 8 until 22
        val imya = imyaPoId(c, d.dlyaId) ?: "Исполнитель"
        val zvuk = frazaDedlayn(imya, d)
        val kogda = d.vremya?.let { " (срок $it)" } ?: " (на ${d.den})"
        Podtalkivanie.pokazat(
            c, 669_000 + Math.floorMod((d.id.toString() + d.den + (d.vremya ?: "")).hashCode(), 2000),
            "⏰ Срок вышел — $imya",
            "Ещё не выполнено: ${d.tekst}$kogda",
            zvonok = !nochyu, golos = zvuk, bezGolosa = nochyu,
        )
        Sbor.sobytie(c, "dedlayn_avtoru", imya + if (nochyu) " (ночь)" else "")
    }

    /** Окончание глагола прошедшего времени по имени: «а» для женских имён на -а/-я. */
    private fun okonchanie(imya: String): String {
        val s = imya.trim().lowercase()
        if (!s.endsWith("а") && !s.endsWith("я") ||
            s in setOf("илья", "никита", "кузьма", "фома", "лука", "савва", "данила", "гаврила")
        ) return ""
        return "а"
    }

    // — имена —

    /** Полные имена и их краткие формы. */
    private val UMENSHITELNYE = mapOf(
        "дарья" to listOf("даша", "дашенька", "дашка"),
        "сергей" to listOf("серёжа", "сережа", "серёга", "серега", "серж"),
        "александр" to listOf("саша", "шура", "санёк", "санек"),
        "александра" to listOf("саша", "шура"),
        "алексей" to listOf("лёша", "леша", "алёша", "алеша"),
        "анастасия" to listOf("настя"),
        "анна" to listOf("аня", "анюта"),
        "мария" to listOf("маша", "маруся"),
        "екатерина" to listOf("катя"),
        "елена" to listOf("лена"),
        "ольга" to listOf("оля"),
        "татьяна" to listOf("таня"),
        "наталья" to listOf("наташа"),
        "наталия" to listOf("наташа"),
        "ирина" to listOf("ира"),
        "светлана" to listOf("света"),
        "юлия" to listOf("юля"),
        "дмитрий" to listOf("дима"),
        "михаил" to listOf("миша"),
        "николай" to listOf("коля"),
        "владимир" to listOf("вова", "володя"),
        "андрей" to listOf("андрюша"),
        "иван" to listOf("ваня"),
        "евгений" to listOf("женя"),
        "евгения" to listOf("женя"),
        "павел" to listOf("паша"),
        "константин" to listOf("костя"),
        "виктория" to listOf("вика"),
        "ксения" to listOf("ксюша"),
        "валентина" to listOf("валя"),
        "галина" to listOf("галя"),
        "людмила" to listOf("люда", "мила"),
        "надежда" to listOf("надя"),
        "любовь" to listOf("люба"),
        "антон" to listOf("тоша"),
        "максим" to listOf("макс"),
        "илья" to listOf("илюша"),
        "артём" to listOf("тёма", "тема"),
        "артем" to listOf("тёма", "тема"),
        "роман" to listOf("рома"),
        "василий" to listOf("вася"),
        "пётр" to listOf("петя"),
        "петр" to listOf("петя"),
        "григорий" to listOf("гриша"),
        "анатолий" to listOf("толя"),
        "валерий" to listOf("валера"),
        "станислав" to listOf("стас"),
        "вячеслав" to listOf("слава"),
        "ярослав" to listOf("слава"),
        "владислав" to listOf("влад"),
        "виталий" to listOf("виталик"),
        "денис" to listOf("дэн"),
        "кирилл" to listOf("кирюша"),
        "никита" to listOf("никитос"),
        "маргарита" to listOf("рита"),
        "софия" to listOf("соня"), "софья" to listOf("соня"),
        "полина" to listOf("поля"),
        "елизавета" to listOf("лиза"),
        "вероника" to listOf("ника"),
        "алина" to listOf("аля"), "ангелина" to listOf("геля"),
        "оксана" to listOf("ксюша"),
        "лариса" to listOf("лара"),
    )

    /** Фразы, по которым дело считается общим. */
    private val OBSHCHEE_SLOVA = Regex("(^|\\s)(для всех|всем нам|в общие|в общий список|общая задача|общую задачу|общее дело|общий)(?=\\s|$)")

    /** Имя, его краткие формы и полные имена, от которых оно краткое; «ё» заменена на «е». */
    fun varianty(imya: String): Set<String> {
        // The lookup is case-insensitive through lowercase. For example, "Саша" gives {саша,
        // александр, александра}, and "Ксюша" gives {ксюша, ксения, оксана}.
        val s = imya.trim().lowercase()
        val kratkie = UMENSHITELNYE[s] ?: emptyList()
        val polnye = UMENSHITELNYE.filterValues { s in it }.keys
        return (setOf(s) + (kratkie + polnye)).map { it.replace("ё", "е") }.toSet()
    }

    /** Все падежные формы всех вариантов имени. */
    fun formy(imya: String): Set<String> =
        varianty(imya).flatMap { formyVarianta(it) }.toSet()

    /** Имя и его косвенные падежи (по окончанию). */
    private fun formyVarianta(imya: String): Set<String> {
        // "ия" must be tested before "я", and "й" before the generic branch. For example, "маша"
        // gives маша, маше, маши, машу; "сергей" gives сергей, сергею, сергея, сергеем; "иван"
        // gives иван, ивану, ивана, иваном.
        val s = imya.trim().lowercase().replace("ё", "е")
        // One-letter names get no forms beyond themselves.
        if (s.length < 2) return setOf(s)
        val stem = s.dropLast(1)
        return setOf(s) + when {
            s.endsWith("ия") -> setOf(stem + "и", stem + "ю")
            s.endsWith("й") -> setOf(stem + "ю", stem + "я", stem + "ем")
            s.endsWith("я") -> setOf(stem + "е", stem + "и", stem + "ю")
            s.endsWith("а") -> setOf(stem + "е", stem + "ы", stem + "и", stem + "у")
            s.endsWith("ь") -> setOf(stem + "ю", stem + "я")
            else -> setOf(s + "у", s + "а", s + "ом")
        }
    }

    /** Родительный падеж имени по окончанию: «от Петра», «от Маши». */
    fun rod(imya: String): String {
        // Unlike okonchanie, this is case-sensitive and keeps the name's spelling. The stem drops
        // one letter for every branch except the last.
        val stem = imya.dropLast(1)
        return when {
            imya == "Кто-то" -> "кого-то"           // запасное имя автора без имени
            imya.endsWith("ия") -> stem + "и"       // Мария → Марии
            imya.endsWith("й") || imya.endsWith("ь") -> stem + "я" // Сергей, Игорь
            imya.endsWith("я") -> stem + "и"        // Оля → Оли
            // After г, к, х, ж, ш, ч, щ the ending is и, otherwise ы: "Маша" gives "Маши", "Нина"
            // gives "Нины".
            imya.endsWith("а") -> stem + (if (stem.lastOrNull()?.lowercaseChar() in setOf('г','к','х','ж','ш','ч','щ')) "и" else "ы")
            else -> "${imya}а"
        }
    }

    /** Разобранная фраза: текст дела, видимость, кому (id) и кому в родительном падеже. */
    data class Komu(val tekst: String, val vidimost: String?, val dlya: String?, val dlyaKogo: String?)

    /**
     * Ищет во фразе адресата среди других участников («поставь <имя> …», «… для <имя>»)
     * или признак общего дела. Без пространства фраза возвращается как есть.
     */
    fun razobratKomu(c: Context, t: String): Komu {
        /**
         * Participants are tried in list order, and the first one that matches any of the three
         * patterns wins. Common markers are checked only when no participant matched.
         */
        if (id(c) == null) return Komu(t, null, null, null)
        for (u in drugie(c)) {
            // The name forms are lowercase, so only lowercase spellings in t can match.
            val imena = formy(u.imya).joinToString("|") { Regex.escape(it) }
            // «поставь [задачу] [для] <имя> <текст>»
            Regex("^(поставь|добавь|запиши|назначь|дай|поручи|напомни|кинь)(\\s+(задачу|дело|задание|напоминание))?\\s+(для\\s+)?($imena)\\s+(.+)$")
                .matchEntire(t)?.let { m ->
                    val tekst = (m.groupValues[1] + m.groupValues[2] + " " + m.groupValues[6])
                        .replace(Regex("\\s+"), " ").trim()
                    return Komu(tekst, "lichnoe", u.id, rod(u.imya))
                }
            // «… для <имя> …»
            Regex("(^|\\s)для\\s+($imena)(?=\\s|$)").find(t)?.let { m ->
                val tekst = t.removeRange(m.range).replace(Regex("\\s+"), " ").trim()
                return Komu(tekst, "lichnoe", u.id, rod(u.imya))
            }
            // «поставь … <имя> …»: имя не после глагола и не после предлога
            if (Regex("^(поставь|добавь|запиши|назначь|дай|поручи|кинь|скинь)(\\s|$)").containsMatchIn(t)) {
                val m = Regex("(^|\\s)($imena)(?=\\s|$)").findAll(t).firstOrNull { m ->
                    val pered = t.substring(0, m.range.first).trim().substringAfterLast(" ")
                    !(Regex(".+(ть|ти|чь|ться)$").matches(pered) ||
                        pered in setOf("у", "к", "ко", "с", "со", "от", "про", "о", "об", "на", "по", "без", "из", "за"))
                }
                if (m != null) {
                    val tekst = t.removeRange(m.range).replace(Regex("\\s+"), " ").trim()
                    return Komu(tekst, "lichnoe", u.id, rod(u.imya))
                }
            }
        }
        /**
         * The result is common with no addressee. The marker phrase is removed from the text.
         */
        OBSHCHEE_SLOVA.find(t)?.let { m ->
            val tekst = t.removeRange(m.range).replace(Regex("\\s+"), " ").trim()
            return Komu(tekst, "obshchee", null, null)
        }
        return Komu(t, null, null, null)
    }

    /** Вопрос о делах участника («что у <имя> …»): участник и остаток фразы. */
    fun chiyVopros(c: Context, t: String): Pair<Uchastnik, String>? {
        // Without a space there is nothing to ask about, and null is returned.
        if (id(c) == null) return null
        for (u in drugie(c)) {
            val imena = formy(u.imya).joinToString("|") { Regex.escape(it) }
            val m = Regex("^(что|какие дела|какие задачи)( есть)? у ($imena)(.*)$").matchEntire(t)
            // Group 4 keeps its leading space. For example, "что у маши на завтра" gives that
            // participant and " на завтра".
            if (m != null) return u to m.groupValues[4]
        }
        return null
    }
}
