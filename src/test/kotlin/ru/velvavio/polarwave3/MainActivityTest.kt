package ru.velvavio.polarwave3

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as a user runs it: scan, a Polar sensor found, Connect, its values, Disconnect. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val tmp = TemporaryFolder()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                Sensors.radioOn(app)
                System.setProperty("polar.stub.dir", tmp.root.path)
                base.evaluate()
            }
        }
    }.around(compose)

    @After fun tearDown() { System.clearProperty("polar.stub.dir") }

    @Test fun scanConnectShowValuesDisconnect() {
        Sensors.hr(tmp.root, "A1B2C3D4", 70)
        Sensors.acc(tmp.root, "A1B2C3D4", 45)
        Sensors.battery(tmp.root, "A1B2C3D4", 64)
        compose.onNodeWithText("Сканировать").performClick()
        Sensors.advertise(app, "00:00:00:00:00:02", "Polar H10 A1B2C3D4", -55)
        compose.onNodeWithText("Polar H10 A1B2C3D4\n00:00:00:00:00:02 · -55 dBm · Polar").assertExists()
        compose.onNodeWithText("Подключить").performClick()
        Sensors.idle(60)
        compose.onNodeWithText("Polar H10 A1B2C3D4 · H10 · CONNECTED").assertExists()
        compose.onNodeWithText("Батарея: 64% · ЧСС: ", substring = true).assertExists()
        compose.onNodeWithText("Дыхание по ACC: 12.0 /мин", substring = true).assertExists()
        compose.onNodeWithText("Дыхание по RR: 15.0 /мин", substring = true).assertExists()
        compose.onNodeWithText("Отключить").performScrollTo().performClick()
        compose.onNodeWithText("CONNECTED", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Подключить").assertExists()
    }
}
