/*
 * Tests the reminder path: alarms scheduled per task, the Budilnik receiver that acts on each
 * alarm action by name, the ringing service ZvonokSluzhba, the hourly and habit receivers, and the
 * boot receiver. Tests call onReceive or onStartCommand directly, then read the shadow
 * AlarmManager and NotificationManager. The sound mode stored with Zvuk.zapisat decides whether an
 * alarm posts a notification or starts ZvonokSluzhba, so tests set it before firing.
 */
package ru.valrevia.dela

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.time.LocalDate

/** J19–J22: task alarms, what they show or ring, their buttons, the hourly reminder, habit nudges, boot. */
@RunWith(RobolectricTestRunner::class)
class NapominaniyaTest {
    private val c get() = RuntimeEnvironment.getApplication()
    private val baza get() = Baza(c)
    /**
     * Shadows are fetched on every use, so each test sees the managers of its own application.
     */
    private val am get() = shadowOf(c.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(c.getSystemService(NotificationManager::class.java))
    /**
     * Tomorrow, so that tasks at 17:00 or 10:40 always lie in the future and get alarms.
     */
    private val zavtra = LocalDate.now().plusDays(1).toString()

    /**
     * Notification permission is granted before each test so that posted notifications can be read
     * back.
     */
    @Before
    fun razreshit() { shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    /**
     * Builds the explicit intent an alarm would deliver: action "ru.valrevia.dela.<deystvie>" and
     * the task id as extra.
     */
    private fun budilnik(deystvie: String, id: Long) =
        Budilnik().onReceive(c, Intent(c, Budilnik::class.java).setAction("ru.valrevia.dela.$deystvie").putExtra("id", id))

    @Test
    fun deloPoluchaetSignalIZaranee() {
        // The last argument is the lead time in minutes, and two alarms are expected: one at 17:00
        // and one 30 minutes earlier.
        val id = baza.dobavit("Позвонить маме", zavtra, "17:00", Povtor.NET, 30)
        Napominaniya.dlyaDela(c, baza.delo(id)!!)
        assertEquals(2, am.scheduledAlarms.size)
        // A task that is already done adds no alarms, so the count stays 2.
        val gotovoe = baza.dobavit("Сделанное", zavtra, "18:00", Povtor.NET)
        baza.sdelano(gotovoe)
        Napominaniya.dlyaDela(c, baza.delo(gotovoe)!!)
        assertEquals(2, am.scheduledAlarms.size)
    }

    @Test
    fun signalPokazyvaetZvonitIKnopki() {
        val id = baza.dobavit("Позвонить маме", zavtra, "17:00", Povtor.NET)
        // In TIHO mode the DELO alarm only posts a notification.
        Zvuk.zapisat(c, Zvuk.TIHO)
        budilnik("DELO", id)
        assertTrue(nm.allNotifications.isNotEmpty())
        val zaranee = baza.dobavit("Анализы", zavtra, "10:40", Povtor.NET, 45)
        budilnik("ZARANEE", zaranee)
        // The advance notification uses the task id as its notification id, and its text gives the
        // lead time and the hour.
        assertEquals("Через 45 мин · в 10:40", nm.getNotification(zaranee.toInt()).extras.getString("android.text"))
        // In BUDILNIK mode the same DELO alarm starts ZvonokSluzhba instead.
        Zvuk.zapisat(c, Zvuk.BUDILNIK)
        budilnik("DELO", id)
        assertEquals(ZvonokSluzhba::class.java.name, shadowOf(c).nextStartedService.component!!.className)
        // Cleared so that nextScheduledAlarm can only be the snooze alarm.
        am.scheduledAlarms.clear()
        budilnik("OTLOZHIT10", id)
        val cherez = am.nextScheduledAlarm!!.triggerAtTime - System.currentTimeMillis()
        // A 10-minute snooze is accepted anywhere from 9 min to 10 min 5 s ahead, which allows for
        // time passing between scheduling and reading the clock.
        assertTrue("$cherez", cherez in 9 * 60_000L..10 * 60_000L + 5_000)
        // SDELANO marks the task done and removes the notification whose id is the task id.
        budilnik("SDELANO", id)
        assertTrue(baza.delo(id)!!.sdelano)
        assertTrue(nm.activeNotifications.none { it.id == id.toInt() })
    }

    @Test
    fun zvonokSluzhbaNeObryvaetDrugoyZvonok() {
        Zvuk.zapisat(c, Zvuk.BUDILNIK)
        val pervoe = baza.dobavit("Позвонить маме", zavtra, "17:00", Povtor.NET)
        val vazhnoe = baza.dobavit("Анализы", zavtra, "10:40", Povtor.NET)
        val gotovoe = baza.dobavit("Сделанное", zavtra, "18:00", Povtor.NET).also { baza.sdelano(it) }
        val s = Robolectric.buildService(ZvonokSluzhba::class.java).create().get()
        // One ring request: the task id and the dolgo flag, as a start of the service would carry
        // them.
        fun zvonok(id: Long, dolgo: Boolean = false) = s.onStartCommand(Intent().putExtra("id", id).putExtra("dolgo", dolgo), 0, 1)
        zvonok(pervoe)
        // The first ring has played for 3 s when the dolgo ring for the second task starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        zvonok(vazhnoe, dolgo = true)
        zvonok(gotovoe)                          // a done task does not cut the ring short
        // At 7 s in, the service must still be running, and the first task's notification must
        // still show its title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse("the first ring's end does not stop the important one", shadowOf(s).isStoppedBySelf)
        assertEquals("Позвонить маме", nm.getNotification(pervoe.toInt())?.extras?.getString("android.title"))
        // Cleared so that any alarm found after the long wait is the repeat for the dolgo ring.
        am.scheduledAlarms.clear()
        // After 120 s the service has stopped itself and has scheduled a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue("the important one repeats", am.scheduledAlarms.isNotEmpty())
    }

    @Test
    fun zvonokGolosomGlushitsyaDlyaPrivychkiIPosleOstanovki() {
        Zvuk.zapisat(c, Zvuk.GOLOS)
        val igrayut = mutableListOf<MediaPlayer>()
        // Every created player reports a 600 000 ms length so playback cannot end by itself during
        // the test; the listener records each player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> igrayut += p }
        // Local wait: up to 300 rounds of idling the main looper and sleeping 100 ms, about 30 s.
        // It returns nothing, so a timeout goes unnoticed here.
        fun dozhdatsya(uslovie: () -> Boolean) { repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (uslovie()) return; Thread.sleep(100) } }
        val id = baza.dobavit("Анализы", zavtra, "10:40", Povtor.NET)
        val zvonok = Intent().putExtra("id", id).putExtra("dolgo", true)
        val s = Robolectric.buildService(ZvonokSluzhba::class.java).create()
        s.get().onStartCommand(zvonok, 0, 1)
        dozhdatsya { igrayut.isNotEmpty() }
        // A second command carrying only golos_tekst asks the service to speak a habit phrase
        // during the ring.
        s.get().onStartCommand(Intent().putExtra("golos_tekst", "Пора на зарядку"), 0, 2)
        assertTrue("the ring keeps its buttons", shadowOf(s.get()).lastForegroundNotification.actions.any { it.title == "✓ Сделано" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        // After 120 s the one player created for the ring is no longer playing.
        assertFalse("the ring is silenced before the habit is spoken", igrayut.single().isPlaying)
        dozhdatsya { shadowOf(s.get()).isStoppedBySelf }
        val bylo = igrayut.size
        // A second service is started and destroyed at once; nothing it might have queued may
        // create a new player.
        val vtoraya = Robolectric.buildService(ZvonokSluzhba::class.java).create()
        vtoraya.get().onStartCommand(zvonok, 0, 1)
        vtoraya.destroy()
        // Sleeps and waits until Rech.govorit is false, then idles once more, so any pending
        // playback has had time to appear.
        Thread.sleep(300); dozhdatsya { !Rech.govorit }; Thread.sleep(300); dozhdatsya { true }
        assertEquals("nothing rings once the service is gone", bylo, igrayut.size)
    }

    @Test
    fun utroVecherIChasovoe() {
        val seg = LocalDate.now().toString()
        baza.dobavit("Купить хлеб", seg, null, Povtor.NET)
        baza.dobavit("Забрать посылку", seg, null, Povtor.NET)
        // UTRO and VECHER concern the whole day and no single task, so the id is 0.
        budilnik("UTRO", 0)
        budilnik("VECHER", 0)
        assertTrue(nm.allNotifications.size >= 2)
        ChasPriemnik().onReceive(c, Intent(c, ChasPriemnik::class.java).setAction(Chasovoe.DEYSTVIE))
        // The hourly notification is read by the fixed id 670_000.
        val chas = nm.getNotification(670_000)
        assertNotNull(chas)
        // Its title counts the two tasks added for today.
        assertEquals("📋 Осталось выполнить 2 задачи на сегодня.", chas.extras.getString("android.title"))
        assertTrue(chas.actions.any { it.title == "🔊 Прочитать" })
        // The day's summary moves what is left to tomorrow with its button.
        val vecher = nm.allNotifications.single { it.extras.getString("android.title")!!.startsWith("Итог дня") }
        // The saved intent of the «Перенести на завтра» action is passed to Budilnik, as the
        // system would deliver it on a tap.
        Budilnik().onReceive(c, shadowOf(vecher.actions.single { it.title == "Перенести на завтра" }.actionIntent).savedIntent)
        // Both of today's tasks now fall on tomorrow.
        assertEquals(2, baza.zaDni(LocalDate.now().plusDays(1), LocalDate.now().plusDays(1)).size)
    }

    @Test
    fun privychkaPodtalkivaetIOtmechaetsya() {
        val id = baza.dobavitPrivychku("Зарядка", 7, "08:00", 0xFF43A047)
        PodtalkPriemnik().onReceive(c, Intent(c, PodtalkPriemnik::class.java).setAction("ru.valrevia.dela.PRIVYCHKA").putExtra("id", id))
        // The habit notification id is 600_000 plus the habit id.
        val uv = nm.getNotification(600_000 + id.toInt())
        assertNotNull(uv)
        assertTrue(uv.actions.any { it.title == "✓ Сделано" })
        // PRIVYCHKA_SDELANO records today among the habit's marks.
        PodtalkPriemnik().onReceive(c, Intent(c, PodtalkPriemnik::class.java).setAction("ru.valrevia.dela.PRIVYCHKA_SDELANO").putExtra("id", id))
        assertTrue(LocalDate.now() in baza.otmetkiPrivychki(id))
    }

    @Test
    fun posleZagruzkiVsyoZanovo() {
        baza.dobavit("Позвонить маме", zavtra, "17:00", Povtor.NET)
        // Cleared after adding the task, so any alarm present after the boot broadcast was
        // scheduled by PosleZagruzki.
        am.scheduledAlarms.clear()
        PosleZagruzki().onReceive(c, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(am.scheduledAlarms.isNotEmpty())
    }
}
