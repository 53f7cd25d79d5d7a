// Stands in for the TV device: Android here is Robolectric, which runs only inside its JUnit runner.
// It launches MainActivity against the game server given as the first argument, then reads the
// remote's keys from stdin, one a line (up, down, left, right, center, back; an empty line only
// refreshes; quit or the end of input ends), dispatches each to the activity's window as key down
// and up, and after each line prints the screen's text and writes a PNG screenshot.
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import de.zenlavia.pancakebandits.tv.MainActivity
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvDevice {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("server", System.getProperty("tv.server"))
        val tv = ActivityScenario.launch<MainActivity>(intent)
        var line: String? = ""
        var shot = 0
        while (line != null && line.trim() != "quit") {
            keys[line.trim()]?.let { code ->
                tv.onActivity {
                    it.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    it.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            repeat(10) { Thread.sleep(100); compose.mainClock.advanceTimeByFrame(); compose.waitForIdle() }
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            val file = File("target/tv/screen-${shot++}.png").absoluteFile.also { it.parentFile.mkdirs() }
            tv.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("screenshot: $file")
            line = readlnOrNull()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("tv.server", args.firstOrNull() ?: "http://127.0.0.1:8080")
            val result = JUnitCore.runClasses(TvDevice::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
