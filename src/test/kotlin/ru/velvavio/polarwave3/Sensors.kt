package ru.velvavio.polarwave3

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

/** Test data for the Polar stand-in: files in the format that SessionRecorder writes, and the BLE radio. */
object Sensors {
    private const val T0 = 1_700_000_000_000L

    private fun write(dir: File, id: String, kind: String, header: String, rows: List<Pair<Long, String>>) =
        File(dir, "${id}_$kind.txt").writeText(
            header + "\n" + rows.joinToString("") { (ms, row) -> "${phoneTimestamp(T0 + ms)};$row\n" })

    fun battery(dir: File, id: String, level: Int) = File(dir, "${id}_battery.txt").writeText("$level\n")

    /** One row per beat; RR intervals swing ±80 ms around 1000 ms at [breathHz] (RSA). */
    fun hr(dir: File, id: String, seconds: Int, breathHz: Double = 0.25) {
        val rows = ArrayList<Pair<Long, String>>()
        var t = 0.0
        while (t < seconds * 1000) {
            val rr = (1000 + 80 * sin(2 * PI * breathHz * t / 1000)).roundToInt()
            t += rr
            rows += t.toLong() to "${60000 / rr};$rr"
        }
        write(dir, id, "HR", "Phone timestamp;HR [bpm];HRV [ms];Breathing interval [rpm];", rows)
    }

    /** 50 Hz in batches of 10; Z breathes at [breathHz] by ±30 mg, or shakes by ±[shakeMg] after [stillSeconds]. */
    fun acc(dir: File, id: String, seconds: Int, breathHz: Double = 0.2, stillSeconds: Int = seconds, shakeMg: Int = 0) {
        val rows = (0 until seconds * 50).map { i ->
            val t = i / 50.0
            val shake = if (t >= stillSeconds) (if (i % 2 == 0) shakeMg else -shakeMg) else 0
            val z = (1000 + 30 * sin(2 * PI * breathHz * t)).roundToInt() + shake
            (i / 10) * 200L to "${i * 20_000_000L};0;0;$z"
        }
        write(dir, id, "ACC", "Phone timestamp;sensor timestamp [ns];X [mg];Y [mg];Z [mg]", rows)
    }

    /** 100 Hz in batches of 20: a 1.1 Hz pulse on a baseline breathing at [breathHz], phase [phase] rad, + ambient. */
    fun ppg(dir: File, id: String, seconds: Int, breathHz: Double = 0.25, phase: Double = 0.0) {
        val rows = (0 until seconds * 100).map { i ->
            val t = i / 100.0
            val v = (10000 + 300 * sin(2 * PI * breathHz * t + phase) + 500 * sin(2 * PI * 1.1 * t)).roundToInt()
            (i / 20) * 200L to "${i * 10_000_000L};$v;$v;$v;7;"
        }
        write(dir, id, "PPG", "Phone timestamp;sensor timestamp [ns];channel 0;channel 1;channel 2;ambient", rows)
    }

    fun bluetooth(context: Context) = context.getSystemService(BluetoothManager::class.java)!!.adapter

    /** The user has granted the Bluetooth permissions and switched Bluetooth on. */
    fun radioOn(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(bluetooth(app)).setEnabled(true)
    }

    /** The radio: [name] is advertised from [address] to the scan that is running. */
    fun advertise(context: Context, address: String, name: String, rssi: Int) {
        val device = bluetooth(context).getRemoteDevice(address)
        shadowOf(device).setName(name)
        val result = ScanResult(device, null, rssi, 0L)
        shadowOf(bluetooth(context).bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
