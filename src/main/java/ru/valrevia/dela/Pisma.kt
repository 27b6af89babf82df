package ru.valrevia.dela

import android.Manifest
import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract

/**
 * Отправка сообщений голосом: разбор фразы «отправь/напиши … в/по/на …» и отправка
 * по СМС или ответом в уведомление мессенджера.
 */
object Pisma {

    /** Куда слать: название для ответа, пакеты мессенджера и признак СМС. */
    data class Kuda(
        val nazvanie: String,
        val pakety: Set<String>,
        val sms: Boolean = false,
    )

    private val VK = Kuda("во ВКонтакте", setOf("com.vkontakte.android", "com.vk.im"))
    private val TG = Kuda("в Телеграме", Rezhimy.TELEGRAMY + "org.thunderdog.challegram")
    private val MAX = Kuda("в Максе", setOf("ru.oneme.app"))
    private val WA = Kuda("в Ватсапе", setOf("com.whatsapp", "com.whatsapp.w4b"))
    private val AVITO = Kuda("на Авито", setOf("com.avito.android"))
    private val SMS = Kuda("по СМС", emptySet(), sms = true)

    /** Как понимаем слово «куда»: шаблон слова и мессенджер. */
    private val SLOVA = listOf(
        Regex("^(вк|вконтакте|контакте|контакт|вэка|вконтакт)\$") to VK,
        Regex("^(телеграм|телеграмм|телеграме|телеграмме|телеге|телегу|телега|тг|телеграмчик)\$") to TG,
        Regex("^(макс|максе|max|мах)\$") to MAX,
        Regex("^(ватсап|ватсапе|вацап|вацапе|ватсапп|whatsapp)\$") to WA,
        Regex("^(авито|авите)\$") to AVITO,
        Regex("^(смс|смской|эсэмэс|эсэмэской|sms)\$") to SMS,
    )

    /**
     * The first matching pattern wins. Anchors require the whole word, and there is no case
     * folding here.
     */
    fun kuda(slovo: String): Kuda? = SLOVA.firstOrNull { it.first.matches(slovo) }?.second

    /** Текст сообщения без служебных слов «что», «текст», «пусть» в начале. */
    private fun tekstIz(s: String?): String =
        (s ?: "").trim()
            .removePrefix("что ").removePrefix("текст ").removePrefix("пусть ")
            .trim()

    /**
     * «отправь [сообщение] [имя] в/во/по/на [куда] [текст]»: имя — одно или два слова
     * перед предлогом, мессенджер — слово после него.
     */
    private val S_KUDA =
        Regex("^($GLAGOL)( сообщение| сообщения| смс| смску| эсэмэску| весточку)?" +
                "( (\\S+(?: \\S+)?))? (в|во|по|на) (\\S+)(?: (.*))?\$")

    /** «отправь [сообщение] в/во/по/на [куда] [имя] [текст]»: мессенджер идёт первым. */
    private val KUDA_PERVYM =
        Regex("^($GLAGOL)( сообщение| сообщения)? (в|во|по|на) (\\S+) (\\S+)(?: (.*))?\$")

    /** «отправь смс [имя] [текст]»: всегда по СМС. */
    private val SMS_BEZ_KUDA =
        Regex("^($GLAGOL) (смс|смску|эсэмэску) (\\S+)(?: (.*))?\$")

    /** Разобранная просьба: кому, куда и что написать. */
    data class Zapros(val komu: String, val kuda: Kuda, val tekst: String)

    /** Глаголы, с которых начинается просьба написать. */
    private const val GLAGOL =
        "отправь|отправить|отправляй|напиши|написать|пошли|послать|скинь|черкни"

    /**
     * Order matters. With the messenger first, S_KUDA could also match, leaving the name empty. If
     * the word after the preposition is not a known messenger, return@let falls through to the
     * next pattern.
     */
    fun razobrat(t: String): Zapros? {
        // «отправь смс кому …» — канал уже известен
        SMS_BEZ_KUDA.matchEntire(t)?.let { m ->
            return Zapros(m.groupValues[3], SMS, tekstIz(m.groupValues[4]))
        }
        // «отправь в вк кому …» — мессенджер перед именем
        KUDA_PERVYM.matchEntire(t)?.let { m ->
            val kuda = kuda(m.groupValues[4]) ?: return@let
            return Zapros(m.groupValues[5], kuda, tekstIz(m.groupValues[6]))
        }
        // «отправь кому в вк …» — мессенджер после имени
        S_KUDA.matchEntire(t)?.let { m ->
            val kuda = kuda(m.groupValues[6]) ?: return@let
            return Zapros(m.groupValues[4].trim(), kuda, tekstIz(m.groupValues[7]))
        }
        return null
    }

    /** Основа имени: первое слово без падежного окончания. */
    fun osnova(imya: String): String {
        val pervoeSlovo = imya.lowercase().replace("ё", "е").trim().split(" ").first()
        if (pervoeSlovo.length <= 3) return pervoeSlovo
        // Long words lose a two-letter case ending, others lose one letter. For example "Ольгой"
        // (6 letters, ends in "ой") becomes "ольг", "Ивану" becomes "иван", and "Оле" (3 letters)
        // stays "оле".
        return if (pervoeSlovo.length > 5 && Regex("(ой|ей|ем|ом|ою|ею|ам|ям|ым|им)$").containsMatchIn(pervoeSlovo)) pervoeSlovo.dropLast(2)
        else pervoeSlovo.dropLast(1)
    }

    /** Подходит ли подпись: какое-нибудь её слово начинается с основы. */
    fun podkhodit(podpis: String, osnova: String): Boolean {
        // A base of zero or one letter would match nearly every caption through startsWith.
        if (osnova.length < 2) return false
        return podpis.lowercase()
            .replace("ё", "е")
            .split(Regex("[^\\p{L}\\d]+"))
            .any { it.startsWith(osnova) }
    }

    /** Имя и номер из контактов; при нескольких — сначала тот, чьё имя начинается с основы. */
    fun kontakt(c: Context, imya: String): Pair<String, String>? {
        return try {
            if (!Rezhimy.estPravo(c, Manifest.permission.READ_CONTACTS)) return null
            val ob = osnova(imya)
            val vse = c.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null,
            )?.use { k -> generateSequence { if (k.moveToNext()) (k.getString(0) ?: "") to (k.getString(1) ?: "") else null }.toList() }
                ?: return null
            // Only entries whose number passes etoTelefon can be chosen.
            val pod = vse.filter { (n, num) ->
                podkhodit(n, ob) && Rezhimy.etoTelefon(num)
            }
            // A contact whose display name starts with the base, usually the first name, wins over
            // one matched only by a later word such as a surname.
            pod.firstOrNull { (n, _) -> n.lowercase().replace("ё", "е").startsWith(ob) }
                ?: pod.firstOrNull()
        } catch (e: Exception) { null }
    }

    /**
     * Ответ через уведомление мессенджера с полем быстрого ответа (RemoteInput).
     * Возвращает заголовок уведомления, если отправили, иначе null.
     */
    fun vUvedomlenie(c: Context, kuda: Kuda, imya: String, tekst: String): String? {
        val slushatel = SlushatelUvedomleniy.ekzemplyar ?: return null
        val ob = osnova(imya)
        // activeNotifications can throw when the listener is not connected. That is treated like
        // having no notifications.
        val zhivye = try { slushatel.activeNotifications } catch (e: Exception) { null } ?: return null
        // Newest first, so the reply goes to the most recent matching conversation. The first
        // notification that fits ends the search: if sending fails, the result is null and older
        // notifications are not tried.
        for (n in zhivye.sortedByDescending { it.postTime }) {
            val uvedomlenie = n.notification ?: continue
            // Matching uses the package from nastoyashchiyPaket, which also takes the channel, not
            // packageName directly.
            val paket = Rezhimy.nastoyashchiyPaket(n.packageName, uvedomlenie.channelId)
            if (paket !in kuda.pakety) continue
            val zagolovok = uvedomlenie.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: continue
            if (!podkhodit(zagolovok, ob)) continue
            val deystvie = uvedomlenie.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() } ?: continue
            return if (SlushatelUvedomleniy.otvetit(c, deystvie, tekst)) zagolovok else null
        }
        return null
    }

    /** Отправляет сообщение и возвращает фразу для ответа пользователю. */
    fun otpravit(c: Context, z: Zapros, tekst: String): String {
        // текст с заглавной буквы
        val podgotovlen = tekst.trim().let { t ->
            if (t.isEmpty()) t else t.replaceFirstChar { it.uppercase() }
        }
        if (z.kuda.sms) {
            // kontakt returns null both without the contacts permission and when nobody matches,
            // so the permission is checked again to pick the right message.
            val k = kontakt(c, z.komu) ?: return if (!Rezhimy.estPravo(c, Manifest.permission.READ_CONTACTS))
                "Нет доступа к контактам — ${Svyaz.gdeNastroit(c)}."
            else "Не нашла «${z.komu}» в контактах."
            // SEND_SMS is checked only after a contact is found.
            if (!Rezhimy.estPravo(c, Manifest.permission.SEND_SMS))
                return "Нет разрешения на СМС — ${Svyaz.gdeNastroit(c)}."
            return if (Rezhimy.otpravitSms(c, k.second, podgotovlen)) "Отправляю СМС: ${k.first}."
            else "Не получилось отправить СМС."
        }
        if (!Rezhimy.dostupKUvedomleniyam(c))
            return "Нет доступа к уведомлениям — ${Svyaz.gdeNastroit(c)}."
        // Notification access is granted, but no listener instance is running. A reconnect is
        // requested, and this request still ends with advice to the user.
        if (SlushatelUvedomleniy.ekzemplyar == null) {
            Rezhimy.perepodklyuchitSlushatel(c)
            return "Телефон отключил мне чтение сообщений. В настройках доступа к уведомлениям выключите и включите меня снова."
        }
        vUvedomlenie(c, z.kuda, z.komu, podgotovlen)?.let {
            return "Отправила ${z.kuda.nazvanie}: $it."
        }
        // Подходящего уведомления с быстрым ответом нет — начать переписку самим нельзя.
        return "Сама начать переписку ${z.kuda.nazvanie} не могу — приложение этого " +
            "не позволяет. Отвечу, когда ${z.komu.replaceFirstChar { it.uppercase() }} " +
            "напишет, или скажите: отправь СМС ${z.komu}."
    }
}
