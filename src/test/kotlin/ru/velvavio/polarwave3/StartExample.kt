package ru.velvavio.polarwave3

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start, not a test (the default test run leaves it out). Robolectric is the host: it launches MainActivity,
 * grants the Bluetooth permissions, switches Bluetooth on and lets simulated seconds pass (-Dexample.seconds, 60);
 * the Polar stand-in plays the sensors in -Dpolar.stub.dir. Each name in -Dexample.devices (comma-separated)
 * advertises once a scan runs, and the example presses Scan and then Connect on each device found. It prints the
 * texts on the screen and writes target/start.png (drawn with -Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StartExample {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Sensors.radioOn(app)
        val names = System.getProperty("example.devices", "").split(',').filter { it.isNotBlank() }
        if (names.isNotEmpty()) {
            compose.onNodeWithText("Сканировать").performClick()
            names.forEachIndexed { i, name -> Sensors.advertise(app, "00:00:00:00:00:%02X".format(i + 1), name.trim(), -50 - i) }
            repeat(names.size) { compose.onAllNodesWithText("Подключить")[0].performClick() }
        }
        Sensors.idle(System.getProperty("example.seconds", "60").toLong())
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
