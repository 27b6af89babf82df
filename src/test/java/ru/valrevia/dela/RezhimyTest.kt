/*
 * Tests modes, call screening, messenger notifications and voice SMS under Robolectric, against a
 * fake phone book that holds one starred contact, Мама. Before each test the fake provider is
 * registered under the contacts authority, and the contacts and SMS permissions are granted, so
 * the code under test can read contacts and send through the shadow SmsManager. A mode is either
 * built in the composed editor or saved as a Rezhim and switched on. The call filter, the
 * notification listener and Komandy then act on whichever mode is active. Results are read back
 * from shadows: the last call response, the last sent SMS and the broadcast intents.
 */
package ru.valrevia.dela

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.service.notification.StatusBarNotification
import android.telecom.Call
import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.util.ReflectionHelpers
import ru.valrevia.dela.Pomoshch.nazhat
import ru.valrevia.dela.Pomoshch.okna
import ru.valrevia.dela.Pomoshch.vvesti

/** J29–J31, J17: modes, the call filter, messenger notifications and SMS by voice. */
@RunWith(RobolectricTestRunner::class)
class RezhimyTest {
    /** The phone book for these tests: «Мама» (starred), and nobody else. */
    class Kontakty : ContentProvider() {
        override fun onCreate() = true
        /**
         * Routes by URI prefix and ignores projection, selection and sort. Phone-data queries
         * always return Мама with her number. PhoneLookup filter queries return a starred Мама row
         * only on a digit match. Any other URI gets a single _id row.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor = when {
            uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()) ->
                MatrixCursor(arrayOf("display_name", "data1")).apply { addRow(arrayOf("Мама", "+7 916 123-45-67")) }
            // Only the digits of the last path segment count, so "+79161234567" matches, while
            // "+79031112233" and "900" get an empty cursor and are treated as strangers.
            uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString()) ->
                MatrixCursor(arrayOf("display_name", "starred")).apply { if (uri.lastPathSegment!!.filter(Char::isDigit).endsWith("9161234567")) addRow(arrayOf<Any>("Мама", 1)) }
            else -> MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1)) }
        }
        /**
         * Nothing writes to this phone book in these tests, so every write method reports that
         * nothing changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * A getter, so it always returns the Application that Robolectric set up for the running test.
     */
    private val c get() = RuntimeEnvironment.getApplication()
    private val sms get() = shadowOf(c.getSystemService(SmsManager::class.java))
    /**
     * Null when nothing has been sent since the last clearLastSentTextMessageParams.
     */
    private fun posledneeSms(): String? = sms.lastSentTextMessageParams?.text

    @Before
    fun kniga() {
        // Runs before every test, so each contacts query made by the app reaches Kontakty.
        Robolectric.setupContentProvider(Kontakty::class.java, ContactsContract.AUTHORITY)
        shadowOf(c).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS)
    }

    /**
     * Builds Call.Details through its hidden constructor by reflection, with a tel: URI for the
     * number and direction set to incoming. It then screens that call with a freshly created
     * FiltrZvonkov. Because every call gets a new service instance, any difference in the answer
     * to a repeated number must come from state kept outside the instance.
     */
    private fun zvonok(nomer: String): ShadowCallScreeningService.RespondToCallInput {
        val d = ReflectionHelpers.callConstructor(Call.Details::class.java,
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 2),
            ReflectionHelpers.ClassParameter.from(String::class.java, "z1"),
            ReflectionHelpers.ClassParameter.from(Uri::class.java, Uri.fromParts("tel", nomer, null)),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 1),
            ReflectionHelpers.ClassParameter.from(String::class.java, null),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 1),
            ReflectionHelpers.ClassParameter.from(android.telecom.PhoneAccountHandle::class.java, null),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(android.telecom.DisconnectCause::class.java, null),
            ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L),
            ReflectionHelpers.ClassParameter.from(android.telecom.GatewayInfo::class.java, null),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(android.telecom.StatusHints::class.java, null),
            ReflectionHelpers.ClassParameter.from(android.os.Bundle::class.java, null),
            ReflectionHelpers.ClassParameter.from(android.os.Bundle::class.java, null),
            ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L),
            ReflectionHelpers.ClassParameter.from(String::class.java, null),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, Call.Details.DIRECTION_INCOMING),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(Uri::class.java, null))
        val s = Robolectric.buildService(FiltrZvonkov::class.java).create().get()
        s.onScreenCall(d)
        // Fails the test if the service never called respondToCall, since get() on an empty
        // Optional throws.
        return (shadowOf(s) as ShadowCallScreeningService).lastRespondToCallInput.get()
    }

    @Test
    fun rezhimIzRedaktoraIGolosom() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { OazisTema { BlokRezhimov(0) } }
        Pomoshch.zhdat(200)
        nazhat(okna(), "+ свой режим")
        vvesti(okna(), "Такси", "Название режима")
        nazhat(okna(), "Только избранные")
        nazhat(okna(), "Сохранить")
        // The name was typed as "Такси", but the lookup here uses lower case and must still find
        // it.
        val r = Rezhimy.nayti(c, "такси")!!
        // The "Только избранные" choice is stored as the code "izbr".
        assertEquals("izbr", r.zvonki)
        Komandy.vypolnit(c, "включи режим такси", true)
        assertEquals(r.id, Rezhimy.aktivnyyId(c))
        // A command that names no mode still clears the active one.
        Komandy.vypolnit(c, "выключи режим", true)
        assertNull(Rezhimy.aktivnyyId(c))
    }

    @Test
    fun filtrZvonkovTolkoIzbrannye() {
        // With calls limited to starred contacts and smsNaZvonok on, a rejected caller gets the
        // mode text by SMS.
        val r = Rezhim("taksi", "Такси", "🚕", zvonki = "izbr", smsNaZvonok = true, tekst = "Я за рулём, перезвоню")
        Rezhimy.sokhranit(c, r); Rezhimy.vklyuchit(c, r)
        val pervyy = zvonok("+79031112233")
        assertTrue(pervyy.callResponse.disallowCall)
        assertEquals("Я за рулём, перезвоню", posledneeSms())
        assertFalse(zvonok("+79031112233").callResponse.disallowCall)   // повтор за 3 минуты
        assertFalse(zvonok("+79161234567").callResponse.disallowCall)   // избранная мама
        // Clears the record so the null check below only reflects what the short-number call sent.
        sms.clearLastSentTextMessageParams()
        assertTrue(zvonok("900").callResponse.disallowCall)            // короткий номер: без СМС
        assertNull(posledneeSms())
    }

    @Test
    fun soobshchenieMessenderaVOcheredISmsGolosom() {
        val r = Rezhim("taksi", "Такси", "🚕", kogo = "vse")
        Rezhimy.sokhranit(c, r); Rezhimy.vklyuchit(c, r)
        val sl = Robolectric.buildService(SlushatelUvedomleniy::class.java).create().get()
        // The listener is connected before any post, in the same order the system uses.
        sl.onListenerConnected()
        // FLAG_MUTABLE is required, because the RemoteInput text is filled into the intent at send
        // time and an immutable PendingIntent ignores fill-in extras.
        val otvet = PendingIntent.getBroadcast(c, 1, Intent("otvet"), PendingIntent.FLAG_MUTABLE)
        // The title is the sender. The reply action carries a RemoteInput keyed "tekst", which is
        // where the reply text ends up.
        val n = Notification.Builder(c, "k").setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("Ольга").setContentText("Ты где?")
            .addAction(Notification.Action.Builder(null, "Ответить", otvet).addRemoteInput(RemoteInput.Builder("tekst").build()).build())
            .build()
        // Sluh.ochered is global and survives between steps, so it is cleared before single() is
        // used below.
        Sluh.ochered.clear()
        val sbn = StatusBarNotification("org.telegram.messenger", "org.telegram.messenger", 5, null,
            Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        sl.onNotificationPosted(sbn)
        // single() fails unless exactly one item was queued.
        val v = Sluh.ochered.single()
        assertEquals("Ольга", v.ot)
        // otvetit fires the action's PendingIntent. The sent text is checked below in the recorded
        // broadcast.
        assertTrue(v.otvetit!!("Скоро буду"))
        val ushlo = shadowOf(c).broadcastIntents.last { it.action == "otvet" }
        assertEquals("Скоро буду", RemoteInput.getResultsFromIntent(ushlo)!!.getCharSequence("tekst"))

        // A mode that answers messengers itself: one reply per person per half hour, nothing read aloud.
        val avto = Rezhim("vstrecha", "Встреча", "📅", otvetMessenger = true, tekst = "На встрече", ozvuchivat = false, kogo = "vse")
        Rezhimy.sokhranit(c, avto); Rezhimy.vklyuchit(c, avto)
        Sluh.ochered.clear()
        // The same notification is posted twice, yet the list below expects only two "otvet"
        // broadcasts in total: the earlier manual reply and a single automatic "На встрече".
        repeat(2) { sl.onNotificationPosted(sbn) }
        assertEquals(listOf("Скоро буду", "На встрече"), shadowOf(c).broadcastIntents.filter { it.action == "otvet" }
            .map { RemoteInput.getResultsFromIntent(it)!!.getCharSequence("tekst").toString() })
        // With ozvuchivat off, nothing is queued for reading aloud.
        assertTrue(Sluh.ochered.isEmpty())

        // "маме" must resolve to Мама through the phone book, and the body is sent capitalised.
        val s = Komandy.vypolnit(c, "отправь смс маме перезвони", true)?.tekst
        assertEquals("Перезвони", posledneeSms())
        // The reply is passed as the assertion message so a failure shows it.
        assertTrue(s, s!!.contains("СМС"))
    }
}
