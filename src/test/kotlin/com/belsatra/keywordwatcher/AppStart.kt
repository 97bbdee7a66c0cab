/*
 * Each of 200 rounds starts MonitorService by hand when its start intent is queued. It then
 * advances the main looper clock 100 ms and sleeps 100 ms of real time so background threads move
 * too. Afterwards it gathers text from visible TextViews and draws the decor view into an
 * ARGB_8888 bitmap written under target.
 */
package com.belsatra.keywordwatcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start: launches the app as the launcher does, runs it for ~20 s, prints and saves its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val activity = TestHost.launchMain().get()
        repeat(200) {
            shadowOf(TestHost.app).nextStartedService?.takeIf { it.component?.className == MonitorService::class.java.name }
                ?.let { Robolectric.buildService(MonitorService::class.java, it).create().startCommand(0, 1) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        // Walks the view tree depth-first; an invisible view hides its whole subtree, and blank
        // texts are skipped.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
        println("== main screen ==\n" + texts(root).joinToString("\n"))
        // NATIVE graphics mode is what makes draw produce real pixels here.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }
}
