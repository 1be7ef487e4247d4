/*
 * Wraps one Polar sensor: once the SDK reports a feature ready it starts the HR, ACC and (except
 * on H10) PPG streams for [id], and holds every subscription in one CompositeDisposable that
 * clear() disposes. RR intervals go through the 4 Hz resampler into an RSA BreathingEstimator,
 * which yields the RSA rate, amplitude and vagal tone. ACC samples are decimated, gated by a
 * motion check and fed to three per-axis estimators; the strongest axis supplies the breathing
 * rate and the displayed wave. PPG samples feed a display buffer and a respiratory-variability
 * series whose AR spectrum gives a rate and a power. Every stream is written through [recorder]
 * when one is attached, and results are published as Compose state for the UI.
 */
package ru.velvavio.polarwave3

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.polar.sdk.api.PolarBleApi
import com.polar.sdk.api.model.PolarAccelerometerData
import com.polar.sdk.api.model.PolarHrData
import com.polar.sdk.api.model.PolarPpgData

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlin.math.roundToInt

/** Column headers for per-device recordings. */
private const val ACC_HEADER = "Phone timestamp;sensor timestamp [ns];X [mg];Y [mg];Z [mg]"
private const val PPG_HEADER = "Phone timestamp;sensor timestamp [ns];channel 0;channel 1;channel 2;ambient"
/**
 * One BR line is written per successful ACC estimate; its RSA columns hold whatever the RR path
 * last produced, and a null value is written as the text "null".
 */
private const val BR_HEADER = "Phone timestamp;resp rate [rpm];quality;rsa rate [rpm];rsa amp [bpm];vagal"
/**
 * HR lines carry the HR and, when the sample has RR intervals, a third field with those intervals
 * joined by spaces.
 */
private const val HR_HEADER = "Phone timestamp;HR [bpm];HRV [ms];Breathing interval [rpm];"

/**
 * Канал одного датчика Polar. Все вызовы Polar SDK здесь передают идентификатор
 * устройства [id] (например api.startHrStreaming(id)).
 */
class DeviceChannel(
    val id: String,
    val name: String,
    private val log: (String) -> Unit,
) {
    enum class Role { H10, OH1, UNKNOWN }
    // состояние связи: CONNECTING → CONNECTED (отключения нет)
    enum class Conn { CONNECTING, CONNECTED }

    /**
     * Role comes from a case-insensitive substring match on the device name; "H10" is tested
     * first, so a name containing both markers counts as H10.
     */
    val role: Role = when {
        name.contains("H10", true) -> Role.H10
        name.contains("OH1", true) -> Role.OH1
        else -> Role.UNKNOWN
    }
    // Дыхание из ACC есть у всех датчиков, кроме OH1.
    fun hasBreathing(): Boolean = role != Role.OH1 && accStreaming

    /**
     * Changed only through setConnecting() and setConnected().
     */
    var conn by mutableStateOf(Conn.CONNECTING); private set
    var hr by mutableStateOf<Int?>(null); private set
    /**
     * RR intervals in ms from the most recent HR sample only, not an accumulated history.
     */
    var rr by mutableStateOf<List<Int>>(emptyList()); private set
    var battery by mutableStateOf<Int?>(null); private set

    /**
     * Null turns off all file writing. Its stamp goes into every file name, so each stream of each
     * session gets its own file.
     */
    var recorder: SessionRecorder? = null

    /**
     * Holds the HR, ACC and PPG subscriptions; clear() disposes them, and the container still
     * accepts later subscriptions.
     */
    private val disposables = CompositeDisposable()

    // ---- ACC → дыхание ----
    var accBreathingRate by mutableStateOf<Double?>(null); private set   // rpm
    var accQuality by mutableStateOf<Double?>(null); private set
    var accStreaming by mutableStateOf(false); private set
    // true = датчик в движении: новые данные в оценку дыхания по ACC не подаются
    var accInMotion by mutableStateOf(false); private set
    // текущий уровень движения (разброс |ACC| в mg за последние ~2 с)
    var accMotionLevel by mutableStateOf<Int?>(null); private set

    // Живые данные для визуализации (Canvas). У FloatArray равенство по ссылке,
    // так что Compose перерисовывает каждое новое значение.
    var breathingWave by mutableStateOf(FloatArray(0)); private set
    /**
     * Last point of breathingWave, so it stays within [-1, 1].
     */
    var breathDrive by mutableStateOf(0f); private set                // последнее значение волны дыхания

    // ---- дыхание из RR: модуляция RSA ----
    var rsaBreathingRate by mutableStateOf<Double?>(null); private set  // rpm, дыхание из RSA
    var rsaAmplitudeBpm by mutableStateOf<Double?>(null); private set   // RSA-амплитуда, bpm (±)
    var rsaQuality by mutableStateOf<Double?>(null); private set
    /**
     * Derived from the RSA amplitude in onInstantHr, clamped to 0..1.
     */
    var vagalTone by mutableStateOf<Float?>(null); private set          // 0..1 грубая аппроксимация

    // ---- PPG ----
    var ppgWave by mutableStateOf(FloatArray(0)); private set
    var ppgStreaming by mutableStateOf(false); private set
    /**
     * Set from the spacing of the first two PPG timestamps; 0 until the first usable PPG batch
     * arrives.
     */
    private var ppgFs: Double = 0.0
    var pvvWave by mutableStateOf(FloatArray(0)); private set
    var pvvRateBpm by mutableStateOf<Double?>(null); private set
    var pvvArPower by mutableStateOf<Double?>(null); private set
    private var respPvv: RespiratoryPvv? = null
    /**
     * Counts PPG samples since the last AR analysis; the analysis runs when it reaches about one
     * second's worth.
     */
    private var pvvAnalyzeSince = 0

    // внутренние
    private val rsaResampler = InstantaneousHrResampler(4.0) { hr -> onInstantHr(hr) }
    private val rsaEstimator = BreathingEstimator(fs = 4.0, windowSeconds = 45.0)
    private var rsaSinceEstimate = 0

    /**
     * Created on the first usable ACC batch, once the sampling rate is known; accBestEst is the
     * axis whose waveform is displayed.
     */
    private var accEstX: BreathingEstimator? = null
    private var accEstY: BreathingEstimator? = null
    private var accEstZ: BreathingEstimator? = null
    private var accBestEst: BreathingEstimator? = null
    /**
     * Only every accDecim-th incoming sample is used. accSampleIdx counts across batches, so the
     * decimation phase carries over from one batch to the next.
     */
    private var accDecim = 1
    private var accSampleIdx = 0
    /**
     * Counts samples fed to the estimators since the last estimate; accWaveSince counts kept
     * samples between waveform refreshes.
     */
    private var accSinceEstimate = 0
    private var accEffFs = 0.0
    private var ppgWaveBuf: PpgWave? = null
    private var ppgWaveSince = 0
    private var accWaveSince = 0
    // скользящая |ACC| для определения движения: кольцо ~последних 2 с
    private var accMagBuf: DoubleArray? = null
    private var accMagHead = 0
    private var accMagFilled = 0
    // порог разброса |ACC| (mg), выше которого считаем, что датчик в движении.
    private val motionThresholdMg = 30.0

    fun setConnecting() { conn = Conn.CONNECTING }
    fun setConnected() { conn = Conn.CONNECTED }

    /**
     * Only FEATURE_HR and online streaming start anything; other features are ignored. Streaming
     * starts ACC on every role and PPG on every role except H10.
     */
    fun onFeatureReady(feature: PolarBleApi.PolarBleSdkFeature, api: PolarBleApi) {
        when (feature) {
            PolarBleApi.PolarBleSdkFeature.FEATURE_HR -> startHr(api)
            PolarBleApi.PolarBleSdkFeature.FEATURE_POLAR_ONLINE_STREAMING -> {
                startAcc(api)
                // на H10 PPG не запускаем
                if (role != Role.H10) startPpg(api)
            }
            else -> {}
        }
    }

    private fun startHr(api: PolarBleApi) {
        // The latest sample updates hr and rr. Every RR of every sample is passed to the resampler
        // in arrival order, so the RSA path sees the full interval sequence.
        disposables.add(api.startHrStreaming(id).subscribe(
            { data ->
                data.samples.lastOrNull()?.let { s -> hr = s.hr; rr = s.rrsMs }
                data.samples.forEach { s -> s.rrsMs.forEach { rrMs -> rsaResampler.addRr(rrMs) } }
                // The phone timestamp is taken once per batch, so all lines of a batch share it.
                recorder?.let { rec ->
                    val phoneTs = phoneTimestamp(System.currentTimeMillis())
                    val fileName = "Polar_${role}_${id}_${rec.stamp}_HR"
                    for (s in data.samples) {
                        // A sample without RR intervals produces a two-field line.
                        val dataline = if (s.rrsMs.isEmpty()) "${phoneTs};${s.hr}"
                        else "${phoneTs};${s.hr};${s.rrsMs.joinToString(" ")}"
                        rec.write(fileName, HR_HEADER, dataline)
                    }
                }
            },
            { log("[$id] HR error: ${it.message}") },
        ))
        log("[$id] HR-поток запущен")
    }

    private fun startAcc(api: PolarBleApi) {
        // Stream settings are requested first, then flatMap starts ACC with the maximum settings.
        // accStreaming is set right after subscribing, before any data arrives.
        disposables.add(api.requestStreamSettings(id, PolarBleApi.PolarDeviceDataType.ACC)
            .toFlowable()
            .flatMap { settings -> api.startAccStreaming(id, settings.maxSettings()) }
            .subscribe(
                { data -> onAccData(data) },
                { log("[$id] ACC error: ${it.message}") },
            ))
        accStreaming = true
        log("[$id] ACC-поток запущен")
    }

    /**
     * Recording happens before the OH1 check, so OH1 accelerometer data is still written to file.
     */
    private fun onAccData(data: PolarAccelerometerData) {
        val samples = data.samples
        if (samples.isEmpty()) return
        recorder?.let { rec ->
            val phoneTs = phoneTimestamp(System.currentTimeMillis())
            val fileName = "Polar_${role}_${id}_${rec.stamp}_ACC"
            for (s in samples)
                rec.write(fileName, ACC_HEADER, "${phoneTs};${s.timeStamp};${s.x};${s.y};${s.z}")
        }

        // С OH1 ACC только записываем, дыхание и движение не оцениваем.
        if (role == Role.OH1) return

        // Setup runs once, from the first batch with at least two samples, and takes the rate from
        // the first timestamp gap in ns. Example: a 5,000,000 ns gap gives 200 Hz, accDecim = 4
        // and effFs = 50 Hz. Each estimator then holds 30 s = 1500 samples and the motion ring
        // holds 100.
        if (accEstX == null) {
            if (samples.size < 2) return
            val dtNs = samples[1].timeStamp - samples[0].timeStamp
            val nominalFs = if (dtNs > 0) 1.0e9 / dtNs else 0.0
            if (nominalFs <= 0) return
            // прореживаем к ~50 Гц
            accDecim = (nominalFs / 50.0).roundToInt().coerceAtLeast(1)
            accEffFs = nominalFs / accDecim
            accEstX = BreathingEstimator(accEffFs, windowSeconds = 30.0)
            accEstY = BreathingEstimator(accEffFs, windowSeconds = 30.0)
            accEstZ = BreathingEstimator(accEffFs, windowSeconds = 30.0)
            accMagBuf = DoubleArray((accEffFs * 2.0).roundToInt().coerceAtLeast(8))
            accMagHead = 0; accMagFilled = 0
            accBestEst = accEstX
            log("[$id] ACC fs≈${nominalFs.roundToInt()} Гц, effFs≈${accEffFs.roundToInt()} Гц")
        }
        // Local copies give non-null values for the loop below.
        val ex = accEstX ?: return
        val ey = accEstY ?: return
        val ez = accEstZ ?: return

        for (s in samples) {
            // Post-increment keeps index 0 and then every accDecim-th sample.
            if (accSampleIdx++ % accDecim != 0) continue
            val x = s.x.toDouble(); val y = s.y.toDouble(); val z = s.z.toDouble()

            // уровень движения по разбросу |ACC|
            pushAccMag(kotlin.math.sqrt(x * x + y * y + z * z))
            val motion = accMotionStd()
            motion?.let { accMotionLevel = it.roundToInt() }
            // While the ring is still filling (std is null), the sensor counts as still.
            val inMotion = motion?.let { it > motionThresholdMg } ?: false
            accInMotion = inMotion
            // During motion the estimators get nothing and the waveform refresh below is skipped,
            // so breathingWave freezes. Resetting the counter means an estimate comes only after
            // about a second of still data.
            if (inMotion) {
                // датчик в движении: буферы оставляем, но новые отсчёты не подаём
                accSinceEstimate = 0
                continue
            }

            ex.add(x); ey.add(y); ez.add(z)
            // An estimate runs about once per second: every effFs samples fed, e.g. 50 at 50 Hz.
            // Before an estimator's 30 s window fills it returns null.
            if (++accSinceEstimate >= accEffFs.roundToInt().coerceAtLeast(1)) {
                accSinceEstimate = 0
                // берём ось с наибольшей strength
                val cx = ex.estimate(); val cy = ey.estimate(); val cz = ez.estimate()
                // Keeps the result with the highest strength. Because the comparison is strict, a
                // tie goes to the earlier axis in the order X, Y, Z. If all three are null, the
                // published values stay unchanged.
                var best: Pair<BreathingEstimator, BreathingEstimator.Result>? = null
                cx?.let { b -> if (best == null || b.strength > best!!.second.strength) best = Pair(ex, b) }
                cy?.let { b -> if (best == null || b.strength > best!!.second.strength) best = Pair(ey, b) }
                cz?.let { b -> if (best == null || b.strength > best!!.second.strength) best = Pair(ez, b) }
                best?.let { (est, res) ->
                    accBestEst = est
                    accBreathingRate = res.rateBpm
                    accQuality = res.strength
                    recorder?.let { rec ->
                        rec.write(
                            "Polar_${role}_${id}_${rec.stamp}_BR",
                            BR_HEADER,
                            "${phoneTimestamp(System.currentTimeMillis())};${res.rateBpm};${res.strength};${rsaBreathingRate};${rsaAmplitudeBpm};${vagalTone}"
                        )
                    }
                }
            }
            // The wave is refreshed about 12 times per second (every 4 kept samples at 50 Hz).
            // Each refresh takes the last 12 s (600 samples at 50 Hz), reduced to 180 points, with
            // a display floor of 8 mg.
            if (++accWaveSince >= (accEffFs / 12.0).roundToInt().coerceAtLeast(1)) {
                accWaveSince = 0
                accBestEst?.let { est ->
                    val wf = est.waveformSnapshot((accEffFs * 12.0).roundToInt(), 180, 8.0)
                    breathingWave = wf                      // FloatArray — новая ссылка = новая композиция
                    if (wf.isNotEmpty()) breathDrive = wf[wf.size - 1]
                }
            }
        }
    }

    // (1) RR → мгновенная ЧСС → ресэмпл → спектр → амплитуда/скорость дыхания
    // (2) вагусный тонус грубо по амплитуде RSA (0..1)
    private fun onInstantHr(hrValue: Double) {
        // Runs synchronously from inside rsaResampler.addRr, once per resampled 4 Hz value.
        rsaEstimator.add(hrValue)
        rsaSinceEstimate++
        if (rsaSinceEstimate >= 4) {          // раз в ~секунду при fs=4
            rsaSinceEstimate = 0
            // Null until the 180-sample window is full and a periodic peak is found; on null the
            // previous RSA values stay published.
            rsaEstimator.estimate()?.let { res ->
                rsaBreathingRate = res.rateBpm
                rsaAmplitudeBpm = res.amplitude
                rsaQuality = res.strength
                // шкала: ~3 (забит) … ~15 (расслабление)
                vagalTone = ((res.amplitude - 3.0) / (15.0 - 3.0)).coerceIn(0.0, 1.0).toFloat()
            }
        }
    }

    /**
     * Feeds the same RR path as the HR stream, but records nothing to file.
     */
    fun onHrNotification(sample: PolarHrData.PolarHrSample) {
        this.hr = sample.hr
        this.rr = sample.rrsMs
        sample.rrsMs.forEach { rrMs -> rsaResampler.addRr(rrMs) }
    }

    fun onBattery(level: Int) { battery = level; log("[$id] battery $level%") }

    // ---- PPG ----
    fun hasPpg(): Boolean = ppgStreaming

    /**
     * Same settings-then-start pattern as ACC. ppgStreaming becomes true only when the first
     * usable batch arrives, not here.
     */
    private fun startPpg(api: PolarBleApi) {
        disposables.add(api.requestStreamSettings(id, PolarBleApi.PolarDeviceDataType.PPG)
            .toFlowable()
            .flatMap { settings -> api.startPpgStreaming(id, settings.maxSettings()) }
            .subscribe(
                { data -> onPpgData(data) },
                { log("[$id] PPG недоступен/ошибка: ${it.message}") },
            ))
        log("[$id] PPG: запрос потока…")
    }

    private fun onPpgData(data: PolarPpgData) {
        val samples = data.samples
        if (samples.isEmpty()) return
        // One-time setup from the first batch with at least two samples. Example: a 10,000,000 ns
        // gap gives 100 Hz, a 500-sample PpgWave, updEvery = 5 and keep = 500.
        if (ppgWaveBuf == null) {
            if (samples.size < 2) return
            val dtNs = samples[1].timeStamp - samples[0].timeStamp
            if (dtNs <= 0) return
            ppgFs = 1.0e9 / dtNs
            ppgWaveBuf = PpgWave(ppgFs, windowSeconds = 5.0)
            respPvv = RespiratoryPvv(ppgFs)
            ppgStreaming = true
            log("[$id] PPG fs≈${ppgFs.roundToInt()} Гц, каналов=${samples[0].channelSamples.size}")
        }
        val buf = ppgWaveBuf ?: return
        // About 20 display refreshes per second; keep is 5 s of samples, matching the PpgWave
        // window.
        val updEvery = (ppgFs / 20.0).roundToInt().coerceAtLeast(1)
        val keep = (ppgFs * 5.0).roundToInt()
        for (s in samples) {
            val ch = s.channelSamples
            // Samples with no channel values are skipped entirely, including recording.
            if (ch.isEmpty()) continue
            recorder?.let { rec -> rec.write(
                "Polar_${role}_${id}_${rec.stamp}_PPG",
                PPG_HEADER,
                "${phoneTimestamp(System.currentTimeMillis())};${s.timeStamp};${ch.joinToString(";")};",
            ) }
            // Averages every channel except the last (the column the header calls ambient).
            // Example: [a, b, c, amb] gives (a+b+c)/3. A two-channel sample uses only its first
            // channel, and a single channel is used as is.
            val value = if (ch.size >= 2) ch.subList(0, ch.size - 1).average() else ch[0].toDouble()
            buf.add(value)
            respPvv?.add(value, s.timeStamp)
            if (++ppgWaveSince >= updEvery) {
                ppgWaveSince = 0
                // The PPG trace is drawn inverted; the PVV trace covers the last 18 s at its own
                // rate, reduced to 200 points.
                ppgWave = buf.snapshot(keep, 220, 1.0, invert = true)
                respPvv?.let { pv ->
                    pvvWave = pv.snapshot((pv.effFs * 18.0).roundToInt(), 200, 1.0)
                }
            }

            // Оценка дыхательной PPG (PVV): частота/мощность через AR-спектр — раз в ~1 с
            if (++pvvAnalyzeSince >= ppgFs.roundToInt().coerceAtLeast(1)) {
                pvvAnalyzeSince = 0
                respPvv?.let { pv ->
                    val d = pv.window(64)
                    if (d != null) {
                        pvvRateBpm = Dsp.arDominantFreqBpm(d, pv.effFs, 12, 0.1, 0.4)
                        pvvArPower = Dsp.arPeakPowerInBand(d, pv.effFs, 12, 0.15, 0.4)
                    }
                }
            }
        }
    }

    // последние N отсчётов PVV
    fun pvvWindow(n: Int): DoubleArray? = respPvv?.window(n)

    /**
     * Null until the first usable PPG batch has created the PVV series.
     */
    fun pvvWindowWithTs(n: Int): Pair<DoubleArray, LongArray>? = respPvv?.windowWithTs(n)

    /**
     * Disposes all stream subscriptions, detaches the recorder and resets the published values and
     * the RR/RSA path. conn and battery are not touched here.
     */
    fun clear() {
        disposables.clear()
        recorder = null
        hr = null; rr = emptyList()
        accBreathingRate = null; accQuality = null; accStreaming = false
        accInMotion = false; accMotionLevel = null
        breathingWave = FloatArray(0); breathDrive = 0f
        rsaBreathingRate = null; rsaAmplitudeBpm = null; rsaQuality = null; vagalTone = null
        ppgWave = FloatArray(0); ppgStreaming = false
        respPvv = null
        pvvWave = FloatArray(0); pvvRateBpm = null; pvvArPower = null; pvvAnalyzeSince = 0
        rsaEstimator.reset(); rsaResampler.reset()
    }

    // Кольцо |ACC| для оценки уровня движения.
    private fun pushAccMag(mag: Double) {
        val buf = accMagBuf ?: return
        buf[accMagHead] = mag
        accMagHead = (accMagHead + 1) % buf.size
        if (accMagFilled < buf.size) accMagFilled++
    }

    // Разброс (std) |ACC| за последние ~2 с. null, пока буфер не заполнится.
    private fun accMotionStd(): Double? {
        val buf = accMagBuf ?: return null
        if (accMagFilled < buf.size) return null
        var mean = 0.0
        for (v in buf) mean += v
        mean /= buf.size
        var acc = 0.0
        for (v in buf) { val d = v - mean; acc += d * d }
        return kotlin.math.sqrt(acc / buf.size)
    }
}
