/*
 * Starts the launcher activity under Robolectric, found by name, and lets the main looper run
 * before reading its decor view. That view is drawn into a PNG and then searched for Compose
 * semantics texts. Only after both steps is the activity paused, stopped and destroyed.
 */
package ru.valrevia.dela

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: Robolectric plays the Android host for the launcher activity —
 * it takes it through its lifecycle, saves its window as target/zapusk.png and prints the texts on screen.
 * Not a test (surefire skips the name); run with `mvn -B test -Dtest=Zapusk`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Zapusk {
    @Test
    fun zapustit() {
        // Looking the class up by name lets this compile without it. A missing class ends the run
        // with an IllegalStateException.
        @Suppress("UNCHECKED_CAST")
        val klass = try { Class.forName("ru.valrevia.dela.GlavnayaActivity") as Class<Activity> }
            catch (e: ClassNotFoundException) { error("GlavnayaActivity is not in the build yet (see README)") }
        val hod = Robolectric.buildActivity(klass).setup()
        // Runs the main-looper tasks due within 500 ms of simulated time, so work posted after
        // setup finishes before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val okno = hod.get().window.decorView
        // The qualifiers give a 411 by 891 dp screen at scale 2, which is 822 by 1782 pixels.
        val bmp = Bitmap.createBitmap(okno.width, okno.height, Bitmap.Config.ARGB_8888)
        okno.draw(Canvas(bmp))
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File("target/zapusk.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("На экране: " + teksty(okno))
        hod.pause().stop().destroy()
    }

    private fun teksty(v: View): List<String> {
        // The unmerged tree gives each node's own Text values, so a node without any adds nothing.
        if (v is ViewRootForTest) return v.semanticsOwner.unmergedRootSemanticsNode.vse()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
        if (v is ViewGroup) return (0 until v.childCount).flatMap { teksty(v.getChildAt(it)) }
        return emptyList()
    }
    /**
     * Pre-order, so a node comes before its children.
     */
    private fun SemanticsNode.vse(): Sequence<SemanticsNode> = sequence { yield(this@vse); children.forEach { yieldAll(it.vse()) } }
}
