package ru.velvavio.polarwave3

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velvavio.polarwave3.Sensors.idle

/** Jobs 1 to 9 through PolarViewModel, with the stand-in sensors fed from files and Robolectric's radio. */
@RunWith(RobolectricTestRunner::class)
class PolarViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var dir: File
    private lateinit var vm: PolarViewModel

    @Before fun setUp() {
        Sensors.radioOn(app)
        dir = tmp.root
        System.setProperty("polar.stub.dir", dir.path)
        vm = PolarViewModel(app)
    }

    @After fun tearDown() { System.clearProperty("polar.stub.dir") }

    private fun found(name: String, address: String, rssi: Int = -60): PolarViewModel.DiscoveredDevice {
        if (!vm.isScanning) vm.startScan()
        Sensors.advertise(app, address, name, rssi)
        return vm.devices.first { it.address == address }
    }

    private fun connect(name: String, address: String): DeviceChannel {
        vm.connectTo(found(name, address))
        idle(0)
        return vm.channels.first { it.name == name }
    }

    @Test fun scanListsPolarFirstThenBySignal() {
        vm.startScan()
        assertTrue(vm.isScanning)
        Sensors.advertise(app, "00:00:00:00:00:01", "Kettle", -30)
        Sensors.advertise(app, "00:00:00:00:00:02", "Polar H10 A1B2C3D4", -80)
        Sensors.advertise(app, "00:00:00:00:00:03", "Polar OH1 11223344", -50)
        Sensors.advertise(app, "00:00:00:00:00:02", "Polar H10 A1B2C3D4", -40) // seen again, nearer
        assertEquals(listOf("A1B2C3D4", "11223344", null), vm.devices.map { it.polarDeviceId })
        assertEquals(listOf(-40, -50, -30), vm.devices.map { it.rssi })
        assertEquals(listOf(true, true, false), vm.devices.map { it.isPolar })
        vm.stopScan()
        assertFalse(vm.isScanning)
    }

    @Test fun scanReportsBluetoothOffAndScanFailure() {
        shadowOf(Sensors.bluetooth(app)).setEnabled(false)
        vm.startScan()
        assertFalse(vm.isScanning)
        assertTrue(vm.status.startsWith("Bluetooth выключен"))

        shadowOf(Sensors.bluetooth(app)).setEnabled(true)
        vm.startScan()
        shadowOf(Sensors.bluetooth(app).bluetoothLeScanner).scanCallbacks.forEach { it.onScanFailed(2) }
        assertFalse(vm.isScanning)
        assertEquals("Сканирование не запустилось (код 2)", vm.status)

        // A second start with the same callback fails on Android with ALREADY_STARTED; the first scan runs on.
        vm.startScan()
        vm.startScan()
        val scanner = shadowOf(Sensors.bluetooth(app).bluetoothLeScanner)
        scanner.scanCallbacks.forEach { it.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_ALREADY_STARTED) }
        assertTrue(vm.isScanning)
        vm.stopScan()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test fun connectShowsBatteryHrAndRrThenDisconnectRemovesTheChannel() {
        Sensors.hr(dir, "A1B2C3D4", 10)
        Sensors.battery(dir, "A1B2C3D4", 87)
        val ch = connect("Polar H10 A1B2C3D4", "00:00:00:00:00:02")
        assertEquals(DeviceChannel.Conn.CONNECTED, ch.conn)
        assertEquals(87, ch.battery)
        idle(5)
        assertNotNull(ch.hr)
        assertEquals(1, ch.rr.size)
        assertEquals(60000 / ch.rr[0], ch.hr)
        assertTrue(vm.isLinked("A1B2C3D4"))

        vm.disconnect("A1B2C3D4")
        idle(1)
        assertTrue(vm.channels.isEmpty())
        assertEquals("Отключено: A1B2C3D4", vm.status)
    }

    @Test fun connectErrorsAndRollback() {
        Sensors.hr(dir, "A1B2C3D4", 5)
        val noId = PolarViewModel.DiscoveredDevice("00:00:00:00:00:09", "Polar ", -50, true, null)
        vm.connectTo(noId)
        assertTrue(vm.status.startsWith("Не удалось извлечь Polar device id"))
        assertTrue(vm.channels.isEmpty())

        val d = found("Polar H10 A1B2C3D4", "00:00:00:00:00:02")
        vm.connectTo(d)
        vm.connectTo(d)
        assertEquals(1, vm.channels.size)

        System.clearProperty("polar.stub.dir") // the stand-in cannot reach any sensor: connect throws
        vm.connectTo(found("Polar OH1 11223344", "00:00:00:00:00:03"))
        assertFalse(vm.isLinked("11223344"))
        assertTrue(vm.status.startsWith("Ошибка подключения: IllegalStateException"))
    }

    @Test fun breathingFromRrAndFromAccelerometer() {
        Sensors.hr(dir, "A1B2C3D4", 70, breathHz = 0.25)
        Sensors.acc(dir, "A1B2C3D4", 45, breathHz = 0.2)
        val ch = connect("Polar H10 A1B2C3D4", "00:00:00:00:00:02")
        idle(70)
        assertEquals(15.0, ch.rsaBreathingRate!!, 1.0)
        assertTrue(ch.rsaAmplitudeBpm!! > 3.0)
        assertTrue(ch.rsaQuality!! > 0.35)
        assertNotNull(ch.vagalTone)

        assertEquals(12.0, ch.accBreathingRate!!, 0.5)
        assertTrue(ch.accQuality!! > 0.8)
        assertFalse(ch.accInMotion)
        assertTrue(ch.accMotionLevel!! < 30)
        assertEquals(180, ch.breathingWave.size)
        assertEquals(ch.breathingWave.last(), ch.breathDrive)
        assertEquals(ch, vm.getBreathingChannel())
    }

    @Test fun motionGateHoldsTheAccEstimate() {
        Sensors.acc(dir, "A1B2C3D4", 50, stillSeconds = 40, shakeMg = 200)
        val ch = connect("Polar Sense A1B2C3D4", "00:00:00:00:00:02")
        idle(39)
        assertNotNull(ch.accBreathingRate)
        assertFalse(ch.accInMotion)
        idle(2)
        assertTrue(ch.accInMotion)
        val still = ch.accBreathingRate
        idle(9)
        assertTrue(ch.accMotionLevel!! > 30)
        assertEquals(still, ch.accBreathingRate)
    }

    @Test fun rolesDecideStreams() {
        listOf("A1B2C3D4", "11223344").forEach { Sensors.acc(dir, it, 40); Sensors.ppg(dir, it, 40) }
        val h10 = connect("Polar H10 A1B2C3D4", "00:00:00:00:00:02")
        val oh1 = connect("Polar OH1 11223344", "00:00:00:00:00:03")
        idle(40)
        assertEquals(DeviceChannel.Role.H10, h10.role)
        assertFalse(h10.hasPpg()) // no PPG on an H10
        assertTrue(h10.hasBreathing())
        assertFalse(oh1.hasBreathing()) // an OH1's ACC is only recorded
        assertNull(oh1.accBreathingRate)
        assertTrue(oh1.hasPpg())
        assertEquals(h10, vm.getBreathingChannel())
        assertEquals(oh1, vm.getPpgChannel())
        assertEquals(DeviceChannel.Role.H10, DeviceChannel("x", "oh1 h10 x", {}).role)
        assertEquals(DeviceChannel.Role.UNKNOWN, DeviceChannel("x", "Polar Verity x", {}).role)
    }

    @Test fun pulseWaveAndRespiratoryPpg() {
        Sensors.ppg(dir, "11223344", 40, breathHz = 0.25)
        val ch = connect("Polar OH1 11223344", "00:00:00:00:00:03")
        idle(40)
        assertEquals(220, ch.ppgWave.size)
        assertEquals(90, ch.pvvWave.size) // 18 s at 5 Hz
        assertEquals(15.0, ch.pvvRateBpm!!, 1.0)
        assertTrue(ch.pvvArPower!! > 0.0)
        assertEquals(ch, vm.getPpgChannel())
    }

    @Test fun dyadSynchronyOfTwoOh1() {
        Sensors.ppg(dir, "11223344", 75)
        Sensors.ppg(dir, "55667788", 75, phase = Math.PI / 2)
        connect("Polar OH1 11223344", "00:00:00:00:00:03")
        connect("Polar OH1 55667788", "00:00:00:00:00:04")
        idle(30)
        assertNull(vm.dyadPlv)
        idle(45)
        assertTrue(vm.dyadPlv!! > DyadConfig.plvCoreg)
        assertEquals(-90.0, vm.dyadLeadDeg!!.toDouble(), 15.0)
    }

    @Test fun recordingWritesEachStreamWithItsHeader() {
        Sensors.hr(dir, "A1B2C3D4", 40)
        Sensors.acc(dir, "A1B2C3D4", 40)
        Sensors.ppg(dir, "11223344", 40)
        connect("Polar H10 A1B2C3D4", "00:00:00:00:00:02")
        vm.startRecording()
        connect("Polar OH1 11223344", "00:00:00:00:00:03") // joins the running session
        idle(35)
        vm.stopRecording()
        val session = File(vm.recordingPath!!)
        fun saved() = session.listFiles()!!.associate { it.name.replace("_" + session.name, "") to it.readLines() }
        val files = saved()
        assertEquals(setOf("Polar_H10_A1B2C3D4_HR.txt", "Polar_H10_A1B2C3D4_ACC.txt", "Polar_H10_A1B2C3D4_BR.txt",
            "Polar_OH1_11223344_PPG.txt"), files.keys)
        assertEquals("Phone timestamp;HR [bpm];HRV [ms];Breathing interval [rpm];", files["Polar_H10_A1B2C3D4_HR.txt"]!![0])
        assertEquals("Phone timestamp;resp rate [rpm];quality;rsa rate [rpm];rsa amp [bpm];vagal", files["Polar_H10_A1B2C3D4_BR.txt"]!![0])
        assertEquals(5, files["Polar_H10_A1B2C3D4_ACC.txt"]!![1].split(';').size)
        assertEquals("channel 0;channel 1;channel 2;ambient", files["Polar_OH1_11223344_PPG.txt"]!![0].substringAfter("[ns];"))
        val rows = files.mapValues { it.value.size }
        idle(5)
        assertEquals(rows, saved().mapValues { it.value.size })
    }

    @Test fun logShowsNewestFirstAndKeepsForty() {
        vm.startScan()
        vm.stopScan()
        assertTrue(vm.log[0].endsWith("Скан остановлен"))
        assertTrue(vm.log[1].endsWith("Скан начат"))
        repeat(30) { vm.startScan(); vm.stopScan() }
        assertEquals(40, vm.log.size)
    }
}
