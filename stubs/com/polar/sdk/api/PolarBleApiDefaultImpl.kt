// Stand-in for the Polar BLE SDK's entry point (the SDK is not served by the registries here). It acts as
// connected sensors would, played back from files that the user gives in the folder named by the system
// property polar.stub.dir: per device id, <id>_HR.txt, <id>_ACC.txt and <id>_PPG.txt in the format that the
// app's SessionRecorder writes (a header line, then rows; rows that share a phone timestamp form one batch,
// delivered as far apart as their timestamps are), and <id>_battery.txt holding a battery level.
// Callbacks and data arrive on the main looper, as from a real sensor.
package com.polar.sdk.api

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.polar.sdk.api.PolarBleApi.PolarBleSdkFeature
import com.polar.sdk.api.PolarBleApi.PolarDeviceDataType
import com.polar.sdk.api.model.PolarAccelerometerData
import com.polar.sdk.api.model.PolarDeviceInfo
import com.polar.sdk.api.model.PolarHrData
import com.polar.sdk.api.model.PolarPpgData
import com.polar.sdk.api.model.PolarSensorSetting
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object PolarBleApiDefaultImpl {
    @JvmStatic
    fun defaultImplementation(context: Context, features: Set<PolarBleSdkFeature>): PolarBleApi =
        FilePlaybackApi(context, features)
}

private class FilePlaybackApi(private val context: Context, private val features: Set<PolarBleSdkFeature>) : PolarBleApi {
    private val handler = Handler(Looper.getMainLooper())
    private var callback: PolarBleApiCallback? = null
    /** One token per connected device: its pending callbacks and batches are posted under it. */
    private val connected = HashMap<String, Any>()

    private fun file(id: String, kind: String): File? {
        val dir = System.getProperty("polar.stub.dir")?.let(::File)
        check(dir != null && dir.isDirectory) { "polar.stub.dir is not a folder: $dir" }
        return File(dir, "${id}_$kind.txt").takeIf { it.isFile }
    }

    private fun post(id: String, atUptimeMs: Long = SystemClock.uptimeMillis(), action: () -> Unit) {
        val token = connected[id] ?: return
        handler.postAtTime(action, token, atUptimeMs)
    }

    override fun setApiCallback(callback: PolarBleApiCallback) {
        this.callback = callback
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        handler.post { callback.blePowerStateChanged(adapter?.isEnabled == true) }
    }

    override fun connectToDevice(identifier: String) {
        val hr = file(identifier, "HR")
        val acc = file(identifier, "ACC")
        val ppg = file(identifier, "PPG")
        val battery = file(identifier, "battery")
        connected.getOrPut(identifier) { Any() }
        val info = PolarDeviceInfo(identifier)
        post(identifier) { callback?.deviceConnecting(info) }
        // A device that has nothing to play back is out of reach: it never connects.
        if (hr == null && acc == null && ppg == null && battery == null) return
        post(identifier) {
            val cb = callback ?: return@post
            cb.deviceConnected(info)
            val ready = buildList {
                if (battery != null) add(PolarBleSdkFeature.FEATURE_BATTERY_INFO)
                if (hr != null) add(PolarBleSdkFeature.FEATURE_HR)
                if (acc != null || ppg != null) add(PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING)
            }.filter { it in features }
            if (battery != null && PolarBleSdkFeature.FEATURE_BATTERY_INFO in ready)
                cb.batteryLevelReceived(identifier, battery.readText().trim().toInt())
            ready.forEach { cb.bleSdkFeatureReady(identifier, it) }
        }
    }

    override fun disconnectFromDevice(identifier: String) {
        val token = connected.remove(identifier) ?: return
        handler.removeCallbacksAndMessages(token)
        handler.post { callback?.deviceDisconnected(PolarDeviceInfo(identifier)) }
    }

    /** The file's rows as batches: (phone time in ms, rows split into fields after the phone timestamp). */
    private fun batches(file: File): List<Pair<Long, List<List<String>>>> {
        val phoneTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
        val out = ArrayList<Pair<String, MutableList<List<String>>>>()
        for (line in file.readLines().drop(1)) {
            if (line.isBlank()) continue
            val fields = line.split(';')
            if (out.lastOrNull()?.first != fields[0]) out.add(fields[0] to ArrayList())
            out.last().second.add(fields.drop(1))
        }
        return out.map { (ts, rows) -> phoneTime.parse(ts)!!.time to rows }
    }

    /** Plays the stream's file back from now on, batch by batch; without its file the sensor has no such stream. */
    private fun <T : Any> stream(id: String, kind: String, toData: (List<List<String>>) -> T): Flowable<T> {
        val f = file(id, kind) ?: return Flowable.error(UnsupportedOperationException("$id has no $kind stream"))
        return Flowable.create({ emitter ->
            val start = SystemClock.uptimeMillis()
            val all = batches(f)
            val first = all.firstOrNull()?.first ?: 0L
            for ((ms, rows) in all) post(id, start + ms - first) { if (!emitter.isCancelled) emitter.onNext(toData(rows)) }
        }, BackpressureStrategy.BUFFER)
    }

    override fun startHrStreaming(identifier: String): Flowable<PolarHrData> = stream(identifier, "HR") { rows ->
        PolarHrData(rows.map { r ->
            PolarHrData.PolarHrSample(r[0].toInt(), r.getOrNull(1)?.split(' ')?.filter { it.isNotBlank() }?.map { it.toInt() } ?: emptyList())
        })
    }

    override fun requestStreamSettings(identifier: String, feature: PolarDeviceDataType): Single<PolarSensorSetting> =
        if (file(identifier, feature.name) != null) Single.just(PolarSensorSetting())
        else Single.error(UnsupportedOperationException("$identifier has no $feature stream"))

    override fun startAccStreaming(identifier: String, sensorSetting: PolarSensorSetting): Flowable<PolarAccelerometerData> =
        stream(identifier, "ACC") { rows ->
            PolarAccelerometerData(rows.map { r ->
                PolarAccelerometerData.PolarAccelerometerDataSample(r[0].toLong(), r[1].toInt(), r[2].toInt(), r[3].toInt())
            })
        }

    override fun startPpgStreaming(identifier: String, sensorSetting: PolarSensorSetting): Flowable<PolarPpgData> =
        stream(identifier, "PPG") { rows ->
            PolarPpgData(rows.map { r ->
                PolarPpgData.PolarPpgSample(r[0].toLong(), r.drop(1).filter { it.isNotBlank() }.map { it.toInt() })
            })
        }

    override fun shutDown() {
        connected.keys.toList().forEach { handler.removeCallbacksAndMessages(connected.remove(it)) }
        callback = null
    }
}
