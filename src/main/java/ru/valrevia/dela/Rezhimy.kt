/*
 * Keeps the user's own modes as a JSON array under "rezhimy" in the "dela" preferences and merges
 * them with one built-in mode. The active mode is stored by id under "rezhim_aktivnyy". Also holds
 * the checks used when filtering calls and answering them: contact lookups, repeat-call detection,
 * SMS throttling and sending, and permission and role checks. Turning a mode on or off logs an
 * event through Sbor, and turning one on also asks for the notification listener to be rebound.
 */
package ru.valrevia.dela

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.service.notification.NotificationListenerService
import android.telephony.SmsManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray

/**
 * Режимы (такси, за рулём…): список хранится JSON-массивом Rezhim.vJson в настройках «dela»,
 * включённый — по id. Здесь же проверки для фильтра звонков и ответов: контакты, повтор звонка,
 * СМС, разрешения, и очередь входящего, которую озвучивает Sluh.
 */
object Rezhimy {
    val TELEGRAMY = setOf("org.telegram.messenger", "org.telegram.messenger.web", "org.telegram.plus")
    /**
     * 3 * 60 * 1000 = 180000 ms is the repeat-call window. SMS_RAZ_V_MS is 30 minutes (1800000 ms)
     * between auto-replies to the same number.
     */
    private const val POVTOR_MS = 3 * 60 * 1000L
    private const val SMS_RAZ_V_MS = 30 * 60 * 1000L

    private fun prefs(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    private val GOTOVYE = listOf(
        Rezhim("za_rulem", "За рулём", "🚗", zvonki = "izbr", povtornyy = true, smsNaZvonok = true,
            tekst = "Я за рулём, перезвоню.", gotovyy = true)
    )

    /**
     * Any parse failure returns an empty list, so one malformed entry hides every saved mode.
     */
    private fun sokhranennye(c: Context): List<Rezhim> = try {
        val a = JSONArray(prefs(c).getString("rezhimy", "[]"))
        (0 until a.length()).map { Rezhim.izJson(a.getJSONObject(it)) }
    } catch (e: Exception) { emptyList() }

    /** Готовые режимы (если не переписаны своими) и свои. */
    fun spisok(c: Context): List<Rezhim> {
        val svoi = sokhranennye(c)
        // A saved mode with the id "za_rulem" replaces the built-in one. Built-ins come first,
        // then saved modes in stored order.
        return GOTOVYE.filter { g -> svoi.none { it.id == g.id } } + svoi
    }

    fun sokhranit(c: Context, r: Rezhim) {
        // Saving upserts by id: the old entry is dropped and the new one appended, so an edited
        // mode moves to the end of the list.
        val vse = sokhranennye(c).filter { it.id != r.id } + r
        prefs(c).edit().putString("rezhimy", JSONArray(vse.map { it.vJson() }).toString()).apply()
    }

    fun udalit(c: Context, id: String) {
        // Deleting the active mode turns it off first. Deleting a built-in id removes only the
        // saved override, and the built-in shows again.
        if (aktivnyyId(c) == id) vyklyuchit(c)
        prefs(c).edit().putString("rezhimy", JSONArray(sokhranennye(c).filter { it.id != id }.map { it.vJson() }).toString()).apply()
    }

    /**
     * The id is "r" followed by the current milliseconds in base 36, so two calls in the same
     * millisecond give the same id.
     */
    fun novyyId(): String = "r" + System.currentTimeMillis().toString(36)

    /**
     * Lowercases, turns ё into е, and drops everything except letters, digits and spaces. Example:
     * "Режим: Такси!" becomes "режим такси".
     */
    private fun norm(s: String) = s.lowercase().replace("ё", "е").replace(Regex("[^\\p{L}\\d ]"), "").trim()

    /** Режим по названию: точно, иначе по началу слова («такси» — «Такси», «таксую» — «Такси»). */
    fun nayti(c: Context, imya: String): Rezhim? {
        val n = norm(imya).removePrefix("режим ").trim()
        if (n.isEmpty()) return null
        val vse = spisok(c)
        // An exact match wins. The fallback compares the first 4 characters in both directions:
        // "таксую" and "такси" share "такс". A query shorter than 4 characters is used whole, so
        // "т" matches the first name that starts with "т".
        return vse.firstOrNull { norm(it.nazvanie) == n }
            ?: vse.firstOrNull { val r = norm(it.nazvanie); r.isNotEmpty() && (r.startsWith(n.take(4)) || n.startsWith(r.take(4))) }
    }

    fun aktivnyyId(c: Context): String? = prefs(c).getString("rezhim_aktivnyy", null)
    /**
     * If the stored id no longer names a mode in the list, this returns null and the id stays
     * stored.
     */
    fun aktivnyy(c: Context): Rezhim? = aktivnyyId(c)?.let { id -> spisok(c).firstOrNull { it.id == id } }

    fun vklyuchit(c: Context, r: Rezhim) {
        prefs(c).edit().putString("rezhim_aktivnyy", r.id).apply()
        perepodklyuchitSlushatel(c)
        Sbor.sobytie(c, "rezhim_vkl", r.nazvanie)
    }

    fun vyklyuchit(c: Context) {
        prefs(c).edit().remove("rezhim_aktivnyy").apply()
        Sbor.sobytie(c, "rezhim_vykl")
    }

    /** Что делает режим — для ответа при включении. */
    fun opisanie(c: Context, r: Rezhim): String {
        val zvonki = when (r.zvonki) {
            "vse" -> "звонки проходят"
            "izbr" -> "пропускаю только избранных" + if (r.povtornyy) " и повторный звонок" else ""
            else -> "звонки не пропускаю" + if (r.povtornyy) ", кроме повторного" else ""
        }
        // The SMS reply is mentioned only when the mode does not let every call through.
        val sms = if (r.smsNaZvonok && r.zvonki != "vse") ", отвечаю СМС" else ""
        val chitayu = if (r.ozvuchivat) ", сообщения читаю вслух" else ""
        val net = nehvataet(c, r)
        return "Включила режим «${r.nazvanie}»: $zvonki$sms$chitayu." +
            if (net.isNotEmpty()) " Не хватает разрешений: ${net.joinToString(", ")}." else ""
    }

    /** Разрешения, без которых режим работает не весь. */
    fun nehvataet(c: Context, r: Rezhim): List<String> = buildList {
        // Any value of zvonki other than "vse" needs the call screening role. SMS permission is
        // needed when replying to calls or to messages. Contacts are needed for "izbr" or for kogo
        // == "kontakty".
        if (r.zvonki != "vse" && !filtrZvonkov(c)) add("фильтр звонков")
        if ((r.smsNaZvonok || r.smsNaSms) && !estPravo(c, Manifest.permission.SEND_SMS)) add("отправка СМС")
        if ((r.zvonki == "izbr" || r.kogo == "kontakty") && !estPravo(c, Manifest.permission.READ_CONTACTS)) add("контакты")
        if ((r.ozvuchivat || r.otvetMessenger) && !dostupKUvedomleniyam(c)) add("доступ к уведомлениям")
    }

    fun golosovoy(c: Context) = prefs(c).getBoolean("golosovoy", false)
    fun zapisatGolosovoy(c: Context, v: Boolean) = prefs(c).edit().putBoolean("golosovoy", v).apply()

    /** Кодовое слово, которым выключается голосовой режим. */
    fun kodovoe(c: Context): String = prefs(c).getString("kodovoe", null) ?: "конец связи"
    fun zapisatKodovoe(c: Context, s: String) {
        val t = s.trim().lowercase()
        // The word is stored trimmed and lowercased. Anything shorter than 3 characters is ignored
        // and the old word is kept.
        if (t.length >= 3) prefs(c).edit().putString("kodovoe", t).apply()
    }
    /**
     * Both sides go through norm, so case, punctuation and ё versus е do not matter.
     */
    fun etoKodovoe(c: Context, fraza: String): Boolean =
        norm(fraza) == norm(kodovoe(c))

    fun dostupKUvedomleniyam(c: Context): Boolean =
        c.packageName in NotificationManagerCompat.getEnabledListenerPackages(c)

    /**
     * The call screening role exists only from API 29, so earlier versions always return false.
     */
    fun filtrZvonkov(c: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        c.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true

    fun estPravo(c: Context, perm: String) =
        ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED

    /** (избранный ли контакт, имя из книги или null). Без разрешения — (false, null). */
    fun kontakt(c: Context, nomer: String): Pair<Boolean, String?> {
        if (!estPravo(c, Manifest.permission.READ_CONTACTS)) return false to null
        return try {
            // PhoneLookup matches by number and only the first row is read; STARRED 1 marks a
            // favourite. No row, a null cursor or any exception gives (false, null).
            c.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(nomer)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.STARRED), null, null, null
            )?.use { if (it.moveToFirst()) (it.getInt(1) == 1) to it.getString(0) else null } ?: (false to null)
        } catch (e: Exception) { false to null }
    }

    /** Есть ли в книге контакт с таким именем (для режима «только мои / избранные контакты»). */
    fun kontaktPoImeni(c: Context, imya: String, izbrannyy: Boolean = false): Boolean {
        if (!estPravo(c, Manifest.permission.READ_CONTACTS)) return false
        return try {
            // Matches DISPLAY_NAME exactly. With izbrannyy set, the contact must also be starred.
            c.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID),
                "${ContactsContract.Contacts.DISPLAY_NAME} = ?" +
                    (if (izbrannyy) " AND ${ContactsContract.Contacts.STARRED} = 1" else ""), arrayOf(imya), null)?.use { it.count > 0 } ?: false
        } catch (e: Exception) { false }
    }

    fun estIzbrannye(c: Context): Boolean {
        if (!estPravo(c, Manifest.permission.READ_CONTACTS)) return false
        return try {
            c.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID),
                "${ContactsContract.Contacts.STARRED} = 1", null, null)?.use { it.count > 0 } ?: false
        } catch (e: Exception) { false }
    }

    /** Тот же номер уже звонил в последние 3 минуты; звонок запоминается. */
    fun povtorZvonka(c: Context, nomer: String): Boolean {
        // The key uses the last 10 digits, so "+7 900 123-45-67" and "8 900 123 45 67" share the
        // key "zvonok_9001234567".
        val k = "zvonok_" + klyuchNomera(nomer)
        val seychas = System.currentTimeMillis()
        val bylo = prefs(c).getLong(k, 0L)
        // The time is written before the check, so every call restarts the window. A third call
        // within 3 minutes of the second also counts as a repeat.
        prefs(c).edit().putLong(k, seychas).apply()
        // A number never seen before reads 0 and is never a repeat.
        return bylo > 0 && seychas - bylo <= POVTOR_MS
    }

    /** Пропустить ли звонок в этом режиме. */
    fun propustit(r: Rezhim, znakom: Boolean, povtor: Boolean): Boolean = when (r.zvonki) {
        "vse" -> true
        "izbr" -> znakom || (r.povtornyy && povtor)
        else -> r.povtornyy && povtor
    }

    /** Похоже на телефон (а не на короткий сервисный номер или имя). */
    fun etoTelefon(nomer: String): Boolean =
        nomer.matches(Regex("^\\+?[\\d\\s()-]+$")) && nomer.count { it.isDigit() } in 10..15

    fun klyuchNomera(nomer: String): String = nomer.filter { it.isDigit() }.takeLast(10)

    /** Не чаще раза в полчаса на номер; разрешённый ответ запоминается. */
    fun mozhnoOtvetit(c: Context, klyuch: String): Boolean {
        val k = "sms_" + klyuch
        val seychas = System.currentTimeMillis()
        // A missing key reads as 0, so the first reply to a number is always allowed. A true
        // result is recorded as a reply right away, before any SMS is sent.
        if (seychas - prefs(c).getLong(k, 0L) < SMS_RAZ_V_MS) return false
        prefs(c).edit().putLong(k, seychas).apply()
        return true
    }

    fun otpravitSms(c: Context, nomer: String, tekst: String): Boolean {
        // Blank text or a missing SEND_SMS permission returns false without logging an error.
        if (tekst.isBlank() || !estPravo(c, Manifest.permission.SEND_SMS)) return false
        return try {
            // From API 31 the manager comes from getSystemService. If that returns null, !!
            // throws, and the catch below logs it and returns false.
            val sms = if (Build.VERSION.SDK_INT >= 31) c.getSystemService(SmsManager::class.java)!! else @Suppress("DEPRECATION") SmsManager.getDefault()
            // Кириллица в СМС — до 70 знаков; длиннее — несколькими частями.
            if (tekst.length <= 70) sms.sendTextMessage(nomer, null, tekst, null, null)
            else sms.sendMultipartTextMessage(nomer, null, sms.divideMessage(tekst), null, null)
            // This is logged once the send call returns without throwing. No sent or delivery
            // intents are passed, so delivery is not tracked.
            Sbor.sobytie(c, "sms_otpravlena")
            true
        } catch (e: Exception) { Sbor.oshibka(c, "sms", e); false }
    }

    /** В общую очередь входящего: её озвучивает фоновое слушание. */
    fun vOchered(c: Context, v: Vkhodyashchee) {
        // Sluh.ochered is a queue shared with Sluh, so the item is read aloud from there, not
        // here.
        Sluh.ochered.add(v)
        Sbor.sobytie(c, "v_ochered", v.ot)
    }

    /** Попросить систему заново подключить слушатель уведомлений (после смены режима или загрузки). */
    fun perepodklyuchitSlushatel(c: Context) {
        // Nothing is requested without notification access, or while
        // SlushatelUvedomleniy.ekzemplyar is set. Exceptions from the rebind request are ignored.
        if (!dostupKUvedomleniyam(c) || SlushatelUvedomleniy.ekzemplyar != null) return
        try { NotificationListenerService.requestRebind(ComponentName(c, SlushatelUvedomleniy::class.java)) } catch (_: Exception) {}
    }

    /** Пакет, от имени которого пришло уведомление; канал не меняет мессенджер. */
    fun nastoyashchiyPaket(pkg: String, channel: String?): String = pkg
}
