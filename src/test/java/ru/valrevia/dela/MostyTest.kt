/*
 * Tests the routes by which the system and other apps reach the task store: the «Сегодня»
 * home-screen widget, two content providers called by method name through ContentResolver.call,
 * and the receiver for task broadcasts. Each test adds tasks through Baza and then drives the
 * entry point the way the system or a caller would. It then reads the outcome back from Baza, from
 * the alarm shadow, or from the texts the widget renders. Widget output appears only after
 * background work, so the widget test polls with dozhdatsya instead of asserting at once.
 */
package ru.valrevia.dela

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.valrevia.dela.Pomoshch.dozhdatsya
import java.time.LocalDate

/** J23, J32: the «Сегодня» widget, the providers sibling apps call, and the sibling-app broadcasts. */
@RunWith(RobolectricTestRunner::class)
class MostyTest {
    /**
     * A getter, so every use fetches the application of the test now running instead of one
     * captured when the class was built.
     */
    private val c get() = RuntimeEnvironment.getApplication()
    /**
     * Today as an ISO string such as "2026-12-16" (LocalDate.toString), the day form that dobavit
     * takes.
     */
    private val seg = LocalDate.now().toString()

    /**
     * Collects the text of every TextView under v, depth first. A null or non-text view gives an
     * empty list, so a widget that has not rendered yet simply fails the poll and is retried.
     */
    private fun teksty(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { teksty(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun vidzhetPokazyvaetDelaSegodnya() {
        // The manifest's startup provider starts WorkManager, which runs Glance's widget sessions.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Baza(c).dobavit("Полить цветы", seg, "19:00", Povtor.NET)
        val awm = AppWidgetManager.getInstance(c)
        val provider = ComponentName(c, VidzhetSegodnyaPriemnik::class.java)
        // Binds widget id 7 to the provider with a size, and gives it the Glance loading layout as
        // its initial layout, so the shadow has a view to return before real content arrives.
        shadowOf(awm).addBoundWidget(7, AppWidgetProviderInfo().apply {
            this.provider = provider; minWidth = 250; minHeight = 180
            initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        })
        // An update broadcast aimed at the provider with id 7 is how the system asks a widget to
        // redraw.
        c.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // Up to 20 s for the header and the counter "0 из 1": one task today, none done.
        assertTrue(dozhdatsya(20_000) { teksty(shadowOf(awm).getViewFor(7)).containsAll(listOf("Сегодня", "0 из 1")) })
        // The checkbox is tapped through the widget's own RemoteViews, and the test plays the system:
        // it starts the trampoline activity that the tap asks for.
        val id = Baza(c).zaDni(LocalDate.now(), LocalDate.now()).single().id
        // Two taps in order: the first marks the task done and should show "1 из 1", the second
        // undoes it and should show "0 из 1". Each tap toggles the state the previous one left.
        for ((sdelano, schet) in listOf(true to "1 из 1", false to "0 из 1")) {
            val v = shadowOf(awm).getViewFor(7)
            // The view is fetched fresh each round and has no size, so it is measured and laid out
            // at 800×600 before its checkbox is clicked.
            v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, 800, 600)
            galochka(v)!!.performClick()
            // The click only records an activity start with the shadow; the test takes that intent
            // and builds the named activity itself with the intent as its launch intent.
            val tramplin = shadowOf(c).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(tramplin.component!!.className) as Class<Activity>, tramplin).setup()
            // Both the stored flag and the rendered counter must match before the round passes.
            assertTrue(dozhdatsya(20_000) { Baza(c).delo(id)!!.sdelano == sdelano && schet in teksty(shadowOf(awm).getViewFor(7)) })
        }
    }

    private fun galochka(v: View?): CompoundButton? = when (v) {
        is CompoundButton -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { galochka(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun golosMostIMost() {
        val gm = Robolectric.setupContentProvider(GolosMost::class.java, "ru.valrevia.dela.golosmost")
        Baza(c).dobavit("Полить цветы", seg, "19:00", Povtor.NET)
        val uri = Uri.parse("content://ru.valrevia.dela.golosmost")
        // Before a calling package is set, the command is answered with razresheno false. The
        // default true in getBoolean makes a missing key fail the check as well.
        assertFalse(c.contentResolver.call(uri, "komanda", "что на сегодня", null)!!.getBoolean("razresheno", true))
        // Once the caller is this app's own package, the same command returns a text listing
        // today's task.
        shadowOf(gm).setCallingPackage(c.packageName)
        val otvet = c.contentResolver.call(uri, "komanda", "что на сегодня", null)!!
        assertTrue(otvet.getString("tekst"), otvet.getString("tekst")!!.contains("Полить цветы"))
        assertEquals(Pomoshchnik.zagruzit(c), c.contentResolver.call(uri, "imya", null, null)!!.getString("imya"))

        Robolectric.setupContentProvider(Most::class.java, "ru.valrevia.dela.most")
        val most = Uri.parse("content://ru.valrevia.dela.most")
        // The bridge reports vkl false until MostDannye.zapisatVkl turns it on. After that,
        // "sdelano" with the task id as a string argument marks that task done.
        assertFalse(c.contentResolver.call(most, "status", null, null)!!.getBoolean("vkl"))
        MostDannye.zapisatVkl(c, true)
        val id = Baza(c).dobavit("Вынести мусор", seg, null, Povtor.NET)
        assertTrue(c.contentResolver.call(most, "sdelano", id.toString(), null)!!.getBoolean("ok"))
        assertTrue(Baza(c).delo(id)!!.sdelano)
    }

    @Test
    fun svyazDelo() {
        // A task for tomorrow at 08:00 arrives by broadcast; it must be stored and must leave at
        // least one alarm scheduled.
        SvyazPriemnik().onReceive(c, Intent(Svyaz.DELO).putExtra("tekst", "Заправить машину")
            .putExtra("den", LocalDate.now().plusDays(1).toString()).putExtra("vremya", "08:00"))
        val d = Baza(c).zaDni(LocalDate.now().plusDays(1), LocalDate.now().plusDays(1)).single()
        assertEquals("Заправить машину", d.tekst)
        assertTrue(shadowOf(c.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
        // Whitespace-only text adds nothing: the count from today through the day after tomorrow
        // stays 1.
        SvyazPriemnik().onReceive(c, Intent(Svyaz.DELO).putExtra("tekst", "  "))
        assertEquals(1, Baza(c).zaDni(LocalDate.now(), LocalDate.now().plusDays(2)).size)
    }
}
