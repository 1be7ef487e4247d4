/*
 * Scans for BLE devices, connects Polar sensors through one lazily created Polar SDK instance, and
 * exposes the results as Compose state for the UI. Scan results pass through handleScanResult into
 * a list keyed by address. connectTo creates a DeviceChannel before asking the SDK to connect, so
 * the SDK callbacks, which are keyed by device id, can route each event to its channel. A loop
 * started in init recomputes phase synchrony between the first two OH1 channels about once a
 * second. Recording gives one SessionRecorder to every channel, including channels connected
 * later, and detaches them before closing it.
 */
package ru.velvavio.polarwave3

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.polar.androidcommunications.api.ble.model.DisInfo
import com.polar.androidcommunications.api.ble.model.gatt.client.ChargeState
import com.polar.sdk.api.PolarBleApi
import com.polar.sdk.api.PolarBleApiCallback
import com.polar.sdk.api.PolarBleApiDefaultImpl
import com.polar.sdk.api.model.PolarDeviceInfo
import com.polar.sdk.api.model.PolarHealthThermometerData
import com.polar.sdk.api.model.PolarHrData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One shared [PolarBleApi] instance serves any number of device connections
 * ([DeviceChannel]), all writing to one [SessionRecorder] while a recording
 * is active.
 */
class PolarViewModel(app: Application) : AndroidViewModel(app) {

    // ---- UI-observed state ----
    data class DiscoveredDevice(
        val address: String,
        val name: String,
        val rssi: Int,
        val isPolar: Boolean,
        /** The Polar device id, parsed from the last word of the advertised name.
         *  This, not the Bluetooth MAC address, is what connectToDevice() is given. */
        val polarDeviceId: String?
    )

    /**
     * One entry per Bluetooth address, kept sorted with Polar devices first and then by RSSI,
     * strongest first.
     */
    val devices = mutableStateListOf<DiscoveredDevice>()
    var isScanning by mutableStateOf(false); private set
    var status by mutableStateOf("Готов. Включите Bluetooth и нажмите «Сканировать».")
        private set
    var blePoweredOn by mutableStateOf(false); private set

    /** One channel per connected device, in connection order. */
    val channels = mutableStateListOf<DeviceChannel>()

    /**
     * Breathing source: a connected H10, or else the first channel that
     * reports breathing.
     */
    fun getBreathingChannel(): DeviceChannel? =
        channels.firstOrNull { it.role == DeviceChannel.Role.H10 }
            ?: channels.firstOrNull { it.hasBreathing() }

    /** PPG source: a connected OH1, or else the first channel that reports PPG. */
    fun getPpgChannel(): DeviceChannel? =
        channels.firstOrNull { it.role == DeviceChannel.Role.OH1 }
            ?: channels.firstOrNull { it.hasPpg() }

    /**
     * Linear search by Polar id; returns null for ids whose channel was never added or was already
     * removed, so SDK events for them are dropped.
     */
    private fun channel(deviceId: String): DeviceChannel? = channels.find { it.id == deviceId }

    /**
     * Phase Locking Value between the first two connected OH1 devices,
     * recomputed every second; null while there is not enough overlapping data.
     *
     * Both PVV series are linearly interpolated onto one shared uniform grid
     * before being passed to [Dsp.plvAndLead].
     */
    var dyadPlv by mutableStateOf<Double?>(null); private set
    /** Phase lead in whole degrees, as reported by [Dsp.plvAndLead]. */
    var dyadLeadDeg by mutableStateOf<Int?>(null); private set

    /**
     * The loop runs in viewModelScope, so it is cancelled with the view model; it runs on the main
     * dispatcher, alongside UI reads of the same state.
     */
    init {
        viewModelScope.launch {
            while (true) {
                computeDyadSync()
                delay(1000L)
            }
        }
    }

    /**
     * Every early exit clears both results, except the one where Dsp.plvAndLead returns null,
     * which keeps the previous values.
     */
    private fun computeDyadSync() {
        val pvvFs = 5.0              // sample rate of the shared resampling grid
        val minOverlapS = 40.0          // minimum overlap of both windows, in seconds
        val maxSegmentPoints = 256

        val ohs = channels.filter { it.role == DeviceChannel.Role.OH1 }
        // Only the first two OH1 channels in connection order are compared; any further OH1 is
        // ignored.
        if (ohs.size < 2) { dyadPlv = null; dyadLeadDeg = null; return }
        val w1 = ohs[0].pvvWindowWithTs(maxSegmentPoints)
        val w2 = ohs[1].pvvWindowWithTs(maxSegmentPoints)
        if (w1 == null || w2 == null) { dyadPlv = null; dyadLeadDeg = null; return }
        val (v1, ts1) = w1
        val (v2, ts2) = w2

        // Example: windows spanning 0–60 s and 10–70 s overlap from 10 s to 60 s, which is 50 s
        // and passes the 40 s minimum.
        val overlapStart = maxOf(ts1.first(), ts2.first())
        val overlapEnd = minOf(ts1.last(), ts2.last())
        val overlapNs = overlapEnd - overlapStart
        if (overlapNs.toDouble() / 1e9 < minOverlapS) {
            dyadPlv = null; dyadLeadDeg = null; return
        }

        // Largest power-of-two segment that fits fully inside the overlap.
        val n = (overlapNs / 1e9 * pvvFs).toInt().takeHighestOneBit()
        // Example: a 50 s overlap at 5 Hz gives 250 points, and takeHighestOneBit turns that into
        // 128.
        if (n < 64) { dyadPlv = null; dyadLeadDeg = null; return }
        // Both series are sampled at the same n instants, so index i of seg1 and seg2 refers to
        // the same moment.
        val seg1 = resampleUniform(v1, ts1, overlapStart, overlapEnd, n)
        val seg2 = resampleUniform(v2, ts2, overlapStart, overlapEnd, n)
        val r = Dsp.plvAndLead(seg1, seg2) ?: return
        dyadPlv = r.first
        // r.second is converted from radians with Math.toDegrees and then rounded to whole
        // degrees.
        dyadLeadDeg = Math.toDegrees(r.second).roundToInt()
    }

    /** Linear interpolation of an irregularly-timed series onto a uniform grid
     *  over [t0, t1] — `ts` must be sorted ascending with `v[i]` at `ts[i]`. */
    private fun resampleUniform(v: DoubleArray, ts: LongArray, t0: Long, t1: Long, n: Int): DoubleArray {
        val out = DoubleArray(n)
        // Dividing by n - 1 puts the first grid point at t0 and the last at t1.
        val step = (t1 - t0).toDouble() / (n - 1)
        // j only moves forward because grid times increase, so the whole pass walks ts once.
        var j = 0
        for (i in 0 until n) {
            val t = t0 + (i * step).toLong()
            // Advances while the next sample is still before t; the cap at ts.size - 2 keeps j + 1
            // a valid index, which needs at least two samples.
            while (j < ts.size - 2 && ts[j + 1] < t) j++
            val a = ts[j]; val b = ts[j + 1]
            // Grid times outside [a, b] are clamped to the nearer end, and equal timestamps give
            // frac 0. Example: a = 1000, b = 2000, t = 1250 gives frac 0.25.
            val frac = if (b > a) ((t - a).toDouble() / (b - a)).coerceIn(0.0, 1.0) else 0.0
            out[i] = v[j] + (v[j + 1] - v[j]) * frac
        }
        return out
    }

    // ---- Recording ----
    var recording by mutableStateOf(false); private set
    var recordingPath by mutableStateOf<String?>(null); private set
    private var recorder: SessionRecorder? = null

    // Log
    val log = mutableStateListOf<String>()
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    internal fun logLine(msg: String) {
        // Newest lines go first; once there are more than 40, the oldest line at the end is
        // dropped.
        log.add(0, "${timeFmt.format(Date())}  $msg")
        if (log.size > 40) log.removeAt(log.size - 1)
    }

    // ---- BLE scanning ----
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (getApplication<Application>().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    /**
     * The same callback instance must reach stopScan, because the scanner identifies the scan to
     * stop by its callback.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            for (r in results) handleScanResult(r)
        }

        override fun onScanFailed(errorCode: Int) {
            // A repeated start with this callback fails so, while the earlier scan runs on.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) return
            // Any other failure means no scan is running, so the UI flag is reset.
            isScanning = false
            status = "Сканирование не запустилось (код $errorCode)"
            logLine("Scan failed: $errorCode")
        }
    }

    private fun handleScanResult(result: ScanResult) {
        val address = result.device.address ?: return
        // Prefers the advertised name. Reading device.name is wrapped in runCatching because on
        // Android it can throw when Bluetooth permission is missing.
        val name = result.scanRecord?.deviceName
            ?: runCatching { result.device.name }.getOrNull()
            ?: "(без имени)"
        // Case-insensitive substring match on the name decides whether a device counts as Polar.
        val isPolar = name.contains("Polar", true) || name.contains("H10", true) ||
            name.contains("OH1", true)
        // Example: "Polar OH1 1A2B3C4D" gives "1A2B3C4D". A name without spaces yields the whole
        // trimmed name.
        val polarId = if (isPolar) name.trim().substringAfterLast(' ').ifBlank { null } else null
        val device = DiscoveredDevice(address, name, result.rssi, isPolar, polarId)

        // A repeat sighting replaces the entry in place to refresh name and RSSI; only the first
        // sighting is logged.
        val existingIndex = devices.indexOfFirst { it.address == address }
        if (existingIndex >= 0) {
            devices[existingIndex] = device
        } else {
            devices.add(device)
            if (isPolar) logLine("Найден Polar: $name  [$address]  ${result.rssi} dBm")
        }
        // The whole list is re-sorted on every result, so entries move as RSSI changes.
        devices.sortWith(compareByDescending<DiscoveredDevice> { it.isPolar }.thenByDescending { it.rssi })
    }

    fun startScan() {
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            status = "Bluetooth выключен. Включите его и повторите."
            logLine("BT adapter недоступен/выключен")
            return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            status = "BLE-сканер недоступен на этом устройстве."
            return
        }
        // Each scan starts from an empty list.
        devices.clear()
        isScanning = true
        status = "Сканирую BLE-эфир…"
        logLine("Скан начат")
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // A null filter list reports every advertising device, not only Polar ones.
        scanner.startScan(null, settings, scanCallback)
    }

    fun stopScan() {
        // Skipped when no scan is marked active; errors from stopScan are swallowed so the flag is
        // still reset.
        if (!isScanning) return
        runCatching { bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        isScanning = false
        logLine("Скан остановлен")
    }

    // ---- Polar SDK ----
    private var api: PolarBleApi? = null

    fun isLinked(deviceId: String?): Boolean =
        deviceId != null && channels.any { it.id == deviceId }

    /**
     * The SDK instance is created once, on the first connectTo, with only HR, battery and
     * online-streaming features enabled.
     */
    private fun ensureApi() {
        if (api != null) return
        val instance = PolarBleApiDefaultImpl.defaultImplementation(
            getApplication<Application>(),
            setOf(
                PolarBleApi.PolarBleSdkFeature.FEATURE_HR,
                PolarBleApi.PolarBleSdkFeature.FEATURE_BATTERY_INFO,
                PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING,
            )
        )
        instance.setApiCallback(object : PolarBleApiCallback() {
            override fun blePowerStateChanged(powered: Boolean) {
                blePoweredOn = powered
                logLine("BLE power: $powered")
            }

            override fun deviceConnecting(polarDeviceInfo: PolarDeviceInfo) {
                // These lookups succeed because connectTo adds the channel before calling
                // connectToDevice.
                channel(polarDeviceInfo.deviceId)?.setConnecting()
                logLine("Connecting: ${polarDeviceInfo.deviceId}")
            }

            override fun deviceConnected(polarDeviceInfo: PolarDeviceInfo) {
                channel(polarDeviceInfo.deviceId)?.setConnected()
                status = "Подключено: ${polarDeviceInfo.deviceId}"
                logLine("Connected: ${polarDeviceInfo.deviceId}")
            }

            // Removes the channel just as disconnect() does; whichever runs second finds nothing
            // and only updates status and log.
            override fun deviceDisconnected(polarDeviceInfo: PolarDeviceInfo) {
                channel(polarDeviceInfo.deviceId)?.let {
                    it.clear()
                    channels.remove(it)
                }
                status = "Отключено: ${polarDeviceInfo.deviceId}"
                logLine("Disconnected: ${polarDeviceInfo.deviceId}")
            }

            override fun bleSdkFeatureReady(identifier: String, feature: PolarBleApi.PolarBleSdkFeature) {
                logLine("[$identifier] feature ready: $feature")
                // Returns without routing the feature while api has not yet been assigned.
                val a = api ?: return
                channel(identifier)?.onFeatureReady(feature, a)
            }

            override fun hrNotificationReceived(identifier: String, data: PolarHrData.PolarHrSample) {
                channel(identifier)?.onHrNotification(data)
            }

            override fun batteryLevelReceived(identifier: String, level: Int) {
                channel(identifier)?.onBattery(level)
            }

            // These SDK events are received but not used.
            override fun batteryChargingStatusReceived(identifier: String, chargingStatus: ChargeState) {}
            override fun disInformationReceived(identifier: String, uuid: UUID, value: String) {}
            override fun disInformationReceived(identifier: String, disInfo: DisInfo) {}
            override fun htsNotificationReceived(identifier: String, data: PolarHealthThermometerData) {}
        })
        api = instance
        logLine("Polar SDK инициализирован")
    }

    fun connectTo(device: DiscoveredDevice) {
        val id = device.polarDeviceId
        if (id.isNullOrBlank()) {
            status = "Не удалось извлечь Polar device id из имени «${device.name}»."
            logLine("Нет deviceId для ${device.name}")
            return
        }
        // A second connect to an already linked id is ignored.
        if (channels.any { it.id == id }) return
        ensureApi()
        stopScan()
        // The channel gets logLine, so its messages appear in the same on-screen log.
        val ch = DeviceChannel(id, device.name, ::logLine)
        // A channel connected mid-recording writes to the running session at once.
        ch.recorder = recorder  // nullable; only relevant if already recording
        channels.add(ch)
        status = "Подключаюсь к $id…"
        logLine("connectToDevice($id)")
        try {
            // api is non-null here because ensureApi ran above.
            api?.connectToDevice(id)
        } catch (e: Exception) {
            // Undoes the channel added above so the id can be connected again.
            channels.removeAll { it.id == id }
            status = "Ошибка подключения: ${e.javaClass.simpleName}: ${e.message}"
            logLine("connect error: ${e.message}")
        }
    }

    fun disconnect(deviceId: String) {
        // The channel is removed locally even if the SDK call throws.
        runCatching { api?.disconnectFromDevice(deviceId) }
        logLine("disconnectFromDevice($deviceId)")
        channel(deviceId)?.let {
            it.clear()
            channels.remove(it)
        }
    }

    // ---- Recording ----
    fun startRecording() {
        if (recording) return
        // getExternalFilesDir can return null when storage is unavailable; recording then does not
        // start.
        val base = getApplication<Application>().getExternalFilesDir(null)
            ?: run { status = "Нет доступа к хранилищу для записи."; logLine("Запись: getExternalFilesDir == null"); return }
        // Timestamp used as the session name, at one-second resolution.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val r = SessionRecorder(base, ts)
        recorder = r
        // Already connected channels get the recorder here; later ones get it in connectTo.
        channels.forEach { it.recorder = r }
        recording = true
        recordingPath = r.path
        status = "Запись идёт…"
        logLine("Запись начата: ${r.path}")
    }

    fun stopRecording() {
        if (!recording) return
        // Channels are detached before close so none writes to a closed recorder.
        channels.forEach { it.recorder = null }
        recorder?.close()
        recorder = null
        recording = false
        status = "Запись сохранена."
        // recordingPath is kept after stopping, so the last file's path stays available.
        logLine("Запись остановлена: ${recordingPath ?: ""}")
    }

    /**
     * Stops scanning, clears channels and closes any open recording before shutting down the SDK
     * instance.
     */
    override fun onCleared() {
        super.onCleared()
        stopScan()
        channels.forEach { it.clear() }
        channels.clear()
        recorder?.close()
        recorder = null
        api?.shutDown()
    }
}
