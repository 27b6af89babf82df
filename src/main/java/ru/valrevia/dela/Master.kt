/*
 * Keeps a staff member's login token and a cached task plan in private shared preferences, and
 * talks to the server over HTTP with JSON bodies. Every network call goes through vSeti, which
 * runs it off the main thread, and through zapros, which turns any failure into status -1. obnovit
 * must succeed before the cache-reading functions kesh, poKvartiram and svodka show anything,
 * because they only read what it saved. On a 401 reply, logging out clears the token and the cache
 * together. Results are returned as user-facing Russian strings, with null or an empty string
 * meaning success depending on the function.
 */
package ru.valrevia.dela

import android.content.Context
import android.os.Build
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Связка с «Клинером» по токену роли homemaster: вход, заявки,
 *  заселённость квартир и действия с заявками. */
object Master {
    const val EST = true
    private const val ADRES = "https://cleaning.example/api/v1/mobile/"
    private const val NET_SVYAZI = "Нет связи с сервером «Клинера»."

    // Под Robolectric до «Клинера» не достучаться. Поэтому сетевые ходы идут
    // через vSeti(): под тестами отдают «нет связи».
    private val robot get() = Build.FINGERPRINT == "robolectric"

    // С главного потока сеть нельзя — тогда блок идёт в отдельном потоке,
    // ждём его не дольше 15 секунд.
    fun <T> vSeti(blok: () -> T): T? {
        // Under Robolectric this returns null at once, and callers show that as no connection. Off
        // the main thread the block runs in place. Any exception from the block becomes null.
        if (robot) return null
        if (Looper.myLooper() != Looper.getMainLooper()) return runCatching(blok).getOrNull()
        // On the main thread the block runs in a helper thread. If it has not finished within 15
        // seconds, rez is still null and the caller reports no connection.
        var rez: T? = null
        val potok = Thread { rez = runCatching(blok).getOrNull() }
        potok.start()
        potok.join(15000)
        return rez
    }

    /**
     * Keeps only digits and turns an 11-digit number starting with 8 into the 7 form, so "8 (912)
     * 345-67-89" becomes "79123456789". Other lengths pass through as bare digits.
     */
    private fun telefon(s: String): String {
        val d = s.filter { it.isDigit() }
        return if (d.length == 11 && d.startsWith("8")) "7" + d.drop(1) else d
    }

    private fun prefs(c: Context) = c.getSharedPreferences("dela_master", Context.MODE_PRIVATE)

    fun svyazan(c: Context): Boolean = !prefs(c).getString("token", null).isNullOrBlank()
    fun imya(c: Context): String = prefs(c).getString("imya", "") ?: ""

    // ── сеть ──────────────────────────────────────────────────────────

    /** status, json (null если не распарсилось, напр. пустое 204). -1 = нет сети. */
    private fun zapros(c: Context?, metod: String, put: String, telo: JSONObject? = null): Pair<Int, JSONObject?> {
        // The token is attached only when a Context is given. The login calls pass null because no
        // token exists yet.
        var con: HttpURLConnection? = null
        return try {
            con = URL(ADRES + put).openConnection() as HttpURLConnection
            con.requestMethod = metod
            con.connectTimeout = 8000
            con.readTimeout = 12000
            c?.let { prefs(it).getString("token", null) }
                ?.let { con.setRequestProperty("Authorization", "Bearer $it") }
            if (telo != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(telo.toString().toByteArray()) }
            }
            val kod = con.responseCode
            // Error bodies are read too, so callers can still show a server message on a 4xx or
            // 5xx reply.
            val t = if (kod in 200..299) con.inputStream else con.errorStream
            val teloStr = t?.bufferedReader()?.readText() ?: ""
            // A top-level JSON array is wrapped as {"spisok": [...]} so callers always get a
            // JSONObject. An empty or non-JSON body gives null while keeping the status code.
            kod to runCatching {
                if (teloStr.trimStart().startsWith("["))
                    JSONObject().put("spisok", JSONArray(teloStr))
                else JSONObject(teloStr)
            }.getOrNull()
        } catch (e: Exception) { -1 to null } finally { con?.disconnect() }
    }

    // ── вход по коду ──────────────────────────────────────────────────

    fun zaprositKod(tel: String): String = vSeti {
            // The result is always a message to show, never null; a null from vSeti also becomes
            // the no-connection text.
            val (kod, j) = zapros(null, "POST", "auth/request-code", JSONObject().put("phone", telefon(tel)))
            when {
                kod == 200 && j?.optBoolean("ok") == true ->
                    "Код отправлен" + (if (j.optBoolean("sent_to_max")) " в MAX." else
                        " администратору сети — попросите его продиктовать.")
                kod == 200 && j?.optString("reason") == "not_found" ->
                    "Этот номер не найден среди сотрудников «Клинера»."
                kod == 400 -> "Проверьте номер телефона."
                kod == 429 -> "Слишком много запросов кода — подождите 10 минут."
                else -> NET_SVYAZI
            }
        } ?: NET_SVYAZI

    private fun zapomnitVkhod(c: Context, j: JSONObject?): String? {
        // Returns null when the token is saved, or an error text. A blank or missing token, or a
        // missing homemaster role, saves nothing.
        val token = j?.optString("token").orEmpty()
        if (token.isBlank()) return "Вход не удался."
        // Роли приходят массивом roles или одной строкой role.
        val roli = j!!.optJSONArray("roles")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: listOf(j.optString("role"))
        if ("homemaster" !in roli)
            return "У этого сотрудника нет роли «Хоум-мастер» — попросите администратора включить её."
        prefs(c).edit().putString("token", token).putString("imya", j.optString("name")).apply()
        return null
    }

    /** Вход по номеру телефона и коду. null — успех, иначе текст ошибки. */
    fun voyti(c: Context, tel: String, kod: String): String? = itog(vSeti {
            val (st, j) = zapros(null, "POST", "auth/verify",
                JSONObject().put("phone", telefon(tel)).put("code", kod.trim()))
            when (st) {
                200 -> zapomnitVkhod(c, j).orEmpty()
                404 -> "Номер не найден."
                401 -> "Код не подходит."
                429 -> "Слишком много попыток — подождите 10 минут или попросите у администратора код входа."
                else -> NET_SVYAZI
            }
        })

    /** Вход КОДОМ ОТ АДМИНИСТРАТОРА (без номера). */
    fun voytiPoKodu(c: Context, kod: String): String? = itog(vSeti {
            val (st, j) = zapros(null, "POST", "auth/qr",
                JSONObject().put("kod", kod.trim().uppercase()))
            when (st) {
                200 -> zapomnitVkhod(c, j).orEmpty()
                429 -> "Слишком много попыток — подождите 10 минут."
                -1 -> NET_SVYAZI
                else -> "Код не подходит или устарел."
            }
        })

    fun vyyti(c: Context) { prefs(c).edit().clear().apply() }

    /**
     * Maps a vSeti result to the public contract: null means network failure, "" means success and
     * returns null, any other text is an error.
     */
    private fun itog(r: String?): String? = when {
        r == null -> NET_SVYAZI
        r == "" -> null
        else -> r
    }

    // ── модель и кэш плана ────────────────────────────────────────────

    data class Zaselenie(val svobodnaSegodnya: Boolean, val zanyataDo: String?, val blizhZaezd: String?) {
        /** Очередь: 0 — свободна, заезда сегодня-завтра нет;
         *  1 — свободна, но заезд сегодня или завтра; 2 — занята. */
        fun ochered(seg: LocalDate = LocalDate.now()): Int =
            if (!svobodnaSegodnya) 2
            else if (blizhZaezd != null && runCatching {
                // The date is cut to its first 10 characters before parsing, so a timestamp with a
                // time part still parses. If today is day N, a check-in on day N or N+1 gives 1
                // and one on day N+2 gives 0. An unparseable date also counts as 0.
                !LocalDate.parse(blizhZaezd!!.take(10)).isAfter(seg.plusDays(1)) }.getOrDefault(false)) 1 else 0

        fun slovami(): String = when {
            // Dates pass through data(), so the server's ISO form is spoken as day.month.
            !svobodnaSegodnya -> "занята" + (zanyataDo?.let { " до ${data(it)}" } ?: "")
            blizhZaezd != null -> "свободна, заезд ${data(blizhZaezd)}"
            else -> "свободна"
        }
    }

    /**
     * A task as shown on screen. moya and nichya are worked out from assigned_to against the
     * profile id, not read from the server.
     */
    data class Zadacha(
        val id: Long,
        val nazvanie: String,
        val opisanie: String,
        val kvartiraId: Long,
        val kvartira: String,
        val srok: String?,
        val moya: Boolean,      // уже в моих
        val nichya: Boolean,    // свободна — можно взять
        val kto: String,
    )

    /**
     * Turns an ISO date like day 5 of month 3 into "5.03". Any string that does not parse is
     * returned unchanged.
     */
    fun data(s: String): String = runCatching {
        val d = LocalDate.parse(s.take(10))
        String.format("%d.%02d", d.dayOfMonth, d.monthValue)
    }.getOrDefault(s)

    private fun zadachaIz(o: JSONObject, moyId: Long): Zadacha {
        // optLong gives 0 for a missing or null assigned_to, so moya also needs moyId > 0, or an
        // unassigned task would count as mine when the profile id is 0.
        val adm = o.optLong("assigned_to")
        return Zadacha(
            id = o.getLong("id"),
            nazvanie = o.optString("title"),
            opisanie = o.optString("description"),
            kvartiraId = o.optLong("property_id"),
            kvartira = o.optString("property_title").ifBlank { "Без квартиры" },
            srok = o.optString("due").ifBlank { null }.takeIf { it != "null" },
            moya = adm == moyId && moyId > 0,
            nichya = o.isNull("assigned_to"),
            kto = o.optString("assignee_name"),
        )
    }

    /** Свежий план этого мастера из «Клинера», с заселённостью квартир —
     *  кэшируем для офлайна. Параллельно грузим занятость по квартирам.
     *  null — успех, иначе текст ошибки. */
    fun obnovit(c: Context): String? = itog(vSeti {
            val (st, me) = zapros(c, "GET", "me")
            when {
                // An expired token logs out, which also drops the cached plan.
                st == 401 -> { vyyti(c); return@vSeti "Вход в «Клинер» устарел — войдите снова." }
                st == -1 -> return@vSeti NET_SVYAZI
                // Without the profile no task could be marked as mine, so the good cache stays.
                st !in 200..299 -> return@vSeti "Сервер «Клинера» ответил ошибкой $st."
            }
            // The profile's subject_id is stored with the cache so that kesh can rebuild moya
            // later without the network.
            val moyId = (me?.optLong("subject_id") ?: 0L)
            val (st2, plan) = zapros(c, "GET", "staff-tasks?role=homemaster")
            if (st2 != 200 || plan == null) {
                return@vSeti if (st2 == -1) NET_SVYAZI else "Сервер «Клинера» ответил ошибкой $st2."
            }
            // The plan may come back as a bare array (wrapped by zapros as spisok) or as an object
            // with a tasks field.
            val spisok = plan.optJSONArray("spisok") ?: plan.optJSONArray("tasks") ?: JSONArray()
            val zadachi = (0 until spisok.length()).map { zadachaIz(spisok.getJSONObject(it), moyId) }

            // занятость по уникальным квартирам — параллельно
            val kvartiry = zadachi.filter { it.kvartiraId > 0 }.distinctBy { it.kvartiraId }
            val zaselenie = ConcurrentHashMap<Long, JSONObject>()
            // Four workers share the lookups, and the wait is capped at 40 seconds. Flats whose
            // reply failed or has no flat object simply get no occupancy entry.
            val pool = Executors.newFixedThreadPool(4)
            kvartiry.forEach { z ->
                pool.submit {
                    val (_, free) = zapros(c, "GET", "staff-tasks/${z.id}/free")
                    free?.optJSONObject("flat")?.let { zaselenie[z.kvartiraId] = it }
                }
            }
            pool.shutdown()
            pool.awaitTermination(40, TimeUnit.SECONDS)

            // The raw task array is stored, not the parsed objects, so kesh parses it again with
            // the saved moyId.
            val kesh = JSONObject()
                .put("t", System.currentTimeMillis())
                .put("moy", moyId)
                .put("zadachi", spisok)
                .put("zaselenie", JSONObject().also { o -> zaselenie.forEach { (k, v) -> o.put(k.toString(), v) } })
            prefs(c).edit().putString("kesh", kesh.toString()).apply()
            ""  // успех: пустая ошибка
        })

    /** Заявки, заселённость и время обновления из кэша. */
    fun kesh(c: Context): Triple<List<Zadacha>, Map<Long, Zaselenie>, Long> {
        // A missing or corrupt cache gives an empty object, so the result is empty lists and a
        // time of 0.
        val o = runCatching { JSONObject(prefs(c).getString("kesh", "{}")!!) }.getOrNull()
            ?: JSONObject()
        val moyId = o.optLong("moy")
        val arr = o.optJSONArray("zadachi")
        val zadachi = if (arr != null) (0 until arr.length()).map { zadachaIz(arr.getJSONObject(it), moyId) } else emptyList()
        val zo = o.optJSONObject("zaselenie")
        val zaselenie = zo?.keys()?.asSequence()?.associate { k ->
            val j = zo.getJSONObject(k)
            // Flat ids are stored as string keys in JSON and turned back into Long here.
            k.toLong() to Zaselenie(
                svobodnaSegodnya = j.optBoolean("free_today"),
                zanyataDo = j.optString("busy_until").ifBlank { null }.takeIf { it != "null" },
                blizhZaezd = j.optString("next_checkin").ifBlank { null }.takeIf { it != "null" },
            )
        } ?: emptyMap()
        return Triple(zadachi, zaselenie, o.optLong("t"))
    }

    /** Заявки по квартирам: сначала по очереди заселённости, потом по
     *  числу моих заявок, потом по алфавиту. */
    fun poKvartiram(c: Context): List<Triple<String, Zaselenie?, List<Zadacha>>> {
        // Tasks without a flat all share key 0 and form one group named "Без квартиры".
        val (zadachi, zaselenie, _) = kesh(c)
        return zadachi
            .groupBy { it.kvartiraId }
            .map { (_, ls) -> Triple(ls.first().kvartira, zaselenie[ls.first().kvartiraId], ls) }
            .sortedWith(compareBy(
                { it.second?.ochered() ?: 3 },
                { -it.third.count { z -> z.moya } },
                { it.first },
            ))
    }

    // ── действия ──────────────────────────────────────────────────────

    private fun deystvie(c: Context, put: String, telo: JSONObject? = null, uspekh: String): String =
        vSeti {
            val (st, j) = zapros(c, "POST", put, telo ?: JSONObject())
            when {
                // A 2xx reply counts as success when there is no JSON body or when the body does
                // not set ok to false.
                st in 200..299 && (j == null || j.optBoolean("ok", true)) -> uspekh
                st == 401 -> {
                    vyyti(c); "Вход в «Клинер» устарел — войдите снова."
                }
                st == 404 -> "Заявка уже закрыта или не ваша."
                st == -1 -> NET_SVYAZI
                else -> j?.optString("message")?.ifBlank { null } ?: "Не получилось (ошибка $st)."
            }
        } ?: NET_SVYAZI

    /** Взять заявку себе (свободную). */
    fun vzyat(c: Context, id: Long) = deystvie(c, "staff-tasks/$id/claim", uspekh = "Заявка ваша.")

    /** Отметить заявку сделанной. */
    fun sdelano(c: Context, id: Long) =
        deystvie(c, "staff-tasks/$id/done", uspekh = "Отметила: сделано.")

    /** Сообщение администратору по квартире. */
    fun adminu(c: Context, tekst: String, kvartiraId: Long): String =
        deystvie(c, "staff-tasks/to-admin",
            JSONObject().put("text", tekst.trim()).put("property_id", kvartiraId),
            uspekh = "Отправила администратору.")

    // ── голос (по кэшу, без сети) ─────────────────────────────────────

    fun svodka(c: Context, tolkoSvobodnye: Boolean = false): String {
        // Works only from the cache and makes no network call.
        if (!svyazan(c)) return "Связь с «Клинером» не настроена: вкладка «Работа и график» → «Хоум-мастер»."
        val (zadachi, _, t) = kesh(c)
        // A time of 0 means the plan has never been refreshed since login.
        if (t == 0L) return "Заявок пока не видно — скажите: обнови заселяемость."
        val grupy = poKvartiram(c)
        // Rank 1 counts as free here, so flats with a check-in today or tomorrow are offered along
        // with fully free ones. At most five are listed.
        val svobodnye = grupy.filter { (it.second?.ochered() ?: 3) <= 1 }
        // The refresh time is spoken as hour:minutes in the device's time zone, for example 9:05.
        val chas = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalTime()
        val hm = String.format("%d:%02d", chas.hour, chas.minute)
        if (tolkoSvobodnye) {
            return (if (svobodnye.isEmpty()) "Свободных квартир с заявками сейчас нет."
                else "Можно ехать: " + svobodnye.take(5).joinToString("; ") { (k, z, ls) ->
                    "$k — ${z?.slovami() ?: ""}, заявок ${ls.size}"
                } + ".") + " Данные на $hm."
        }
        val moih = zadachi.count { it.moya }
        val head = "Заявок ${zadachi.size} по ${grupy.size} квартирам, моих $moih. "
        val tail = if (svobodnye.isEmpty()) "Свободных квартир с заявками сейчас нет."
            else "Можно ехать: " + svobodnye.take(5).joinToString("; ") { (k, z, ls) ->
                "$k — ${z?.slovami() ?: ""}, заявок ${ls.size}"
            } + "."
        return head + tail + " Данные на $hm."
    }
}
