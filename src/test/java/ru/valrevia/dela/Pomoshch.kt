package ru.valrevia.dela

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Test helpers: the server stand-in, a second device, and reading / pressing Compose on screen. */
object Pomoshch {
    /** The stubs/server stand-in on free ports, once per JVM: (server address, tester address). */
    val servery: Pair<String, String> by lazy {
        val p = ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--testery-port", "0",
            "--dir", "target/server-test").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val stroka = p.inputStream.bufferedReader().readLine() ?: error("server stand-in did not start")
        val (s, t) = Regex("localhost:(\\d+)").findAll(stroka).map { it.groupValues[1] }.toList()
        "http://localhost:$s/" to "http://localhost:$t/"
    }

    fun naServer(c: Context) {
        c.getSharedPreferences("dela", 0).edit().putString("server", servery.first)
            .putString("testery_adres", servery.second).commit()
    }

    /** A second phone in the same JVM: its own settings, database and files. */
    class Ustroystvo(base: Context, private val imya: String) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(name + "_" + imya, mode)
        override fun getDatabasePath(name: String): File = super.getDatabasePath(imya + "_" + name)
        override fun getFilesDir(): File = File(super.getFilesDir(), imya).apply { mkdirs() }
    }

    /** Root views of every window on screen (activity and dialogs). */
    @Suppress("UNCHECKED_CAST")
    fun okna(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val wmg = g.getMethod("getInstance").invoke(null)
        val vse = (g.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>).toList()
        // Windows of earlier tests stay registered: keep the newest activity window and what opened after it.
        val posledneeOkno = vse.indexOfLast { v ->
            (v.layoutParams as? android.view.WindowManager.LayoutParams)?.type == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
        return if (posledneeOkno < 0) vse else vse.subList(posledneeOkno, vse.size)
    }

    /** Waits (main looper and background threads) until [uslovie] holds, up to [ms]. */
    fun dozhdatsya(ms: Long = 8000, uslovie: () -> Boolean): Boolean {
        val konec = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < konec) {
            zhdat(50)
            if (uslovie()) return true
            Thread.sleep(50)
        }
        return uslovie()
    }

    fun zhdat(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun koren(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) koren(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun SemanticsNode.vse(): Sequence<SemanticsNode> = sequence { yield(this@vse); children.forEach { yieldAll(it.vse()) } }
    private fun SemanticsNode.teksty() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, dialogs included. */
    fun teksty(okna: List<View>): List<String> = okna.mapNotNull { koren(it) }
        .flatMap { r -> r.semanticsOwner.unmergedRootSemanticsNode.vse().flatMap { it.teksty() }.toList() }

    /** Every semantics node on screen (merged tree), dialogs included. */
    fun uzly(okna: List<View> = okna()) = okna.mapNotNull { koren(it) }.flatMap { it.semanticsOwner.rootSemanticsNode.vse().toList() }

    /** Presses the clickable node whose merged texts contain [tekst]. */
    fun nazhat(okna: List<View>, tekst: String) {
        val u = uzly(okna).first { SemanticsActions.OnClick in it.config && it.teksty().any { t -> t.contains(tekst) } }
        u.config[SemanticsActions.OnClick].action!!.invoke()
        zhdat()
    }

    /** Scrolls the screen's list by [dy] pixels (lazy items off screen are not composed). */
    fun listat(okna: List<View>, dy: Float) {
        uzly(okna).first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
        zhdat()
    }

    /** Scrolls the list from the top until some text on screen satisfies [est]; false if none does. */
    fun naytiProlistav(est: (String) -> Boolean): Boolean {
        listat(okna(), -100000f)
        repeat(40) {
            if (teksty(okna()).any(est)) return true
            listat(okna(), 400f)
        }
        return false
    }

    /** Types into the first text field (or the one showing [podskazka]). */
    fun vvesti(okna: List<View>, tekst: String, podskazka: String? = null) {
        val u = uzly(okna).first { SemanticsActions.SetText in it.config && (podskazka == null || it.teksty().any { t -> t.contains(podskazka) }) }
        u.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(tekst))
        zhdat()
    }
}
