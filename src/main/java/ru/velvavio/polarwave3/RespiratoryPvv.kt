package ru.velvavio.polarwave3

import kotlin.math.roundToInt

/**
 * Respiratory waveform from a pulse signal: every sample passes through two
 * cascaded biquad stages, then every [decim]-th output is kept in a circular
 * buffer holding [windowSeconds] at [effFs] (at least 32 samples).
 *
 * Usage: feed every sample via [add]; read time-ordered windows via [window]
 * or [windowWithTs], or a normalized display strip via [snapshot].
 */
class RespiratoryPvv(
    fs: Double,
    /** Biquad frequency, Hz. */
    f0: Double = 0.2,
    /** Biquad quality factor. */
    q: Double = 0.7,
    /** Target rate after decimation, Hz. */
    targetFs: Double = 5.0,
    windowSeconds: Double = 60.0,
) {

    private val bq1 = Biquad(f0, q, fs)
    private val bq2 = Biquad(f0, q, fs)
    /**
     * Rounded, so the real rate can differ from targetFs: fs=52, targetFs=5 gives decim=10 and
     * effFs=5.2. The floor of 1 keeps the modulo in add() defined when fs is well below targetFs.
     */
    private val decim = (fs / targetFs).roundToInt().coerceAtLeast(1)
    val effFs = fs / decim

    /**
     * For example, 5.2 Hz * 60 s = 312 slots. The floor of 32 keeps tiny windows usable.
     */
    private val capacity = (effFs * windowSeconds).toInt().coerceAtLeast(32)
    private val buffer = DoubleArray(capacity)      // filtered samples at effFs
    private val tsBuffer = LongArray(capacity)      // timestamp of each buffer sample
    private var head = 0        // next write position
    private var filled = 0
    private var idx = 0

    fun add(pulse: Double, tsNs: Long = 0L) {
        // Two cascaded biquad stages: y = biquad2(biquad1(x)).
        val y = bq2.process(bq1.process(pulse))

        // The filters run on every input so their state tracks the full-rate signal. Only the
        // first of each group of decim outputs is stored.
        if (idx % decim == 0) {
            buffer[head] = y
            tsBuffer[head] = tsNs
            head = (head + 1) % capacity
            if (filled < capacity) filled++
        }
        idx++
    }

    fun reset() {
        bq1.reset(); bq2.reset()
        // Old filter state would otherwise ring into new data. The stored samples are left in
        // place but hidden by filled=0.
        head = 0; filled = 0; idx = 0
    }

    /**
     * The last [n] filtered samples in time order, or null if fewer than [n]
     * are buffered or [n] < 2. No downsampling or scaling, unlike [snapshot].
     */
    fun window(n: Int): DoubleArray? {
        if (filled < n || n < 2) return null
        val out = DoubleArray(n)
        // Kotlin % keeps the sign of head - n, so capacity is added back. For example, head=3,
        // n=10, capacity=312 gives start 305.
        val start = ((head - n) % capacity + capacity) % capacity
        for (j in 0 until n) out[j] = buffer[(start + j) % capacity]
        return out
    }

    /**
     * Like [window], but also returns the aligned timestamps (one per returned
     * sample, time-ordered). Null under the same conditions as [window].
     */
    fun windowWithTs(n: Int): Pair<DoubleArray, LongArray>? {
        if (filled < n || n < 2) return null
        val v = DoubleArray(n); val t = LongArray(n)
        val start = ((head - n) % capacity + capacity) % capacity
        for (j in 0 until n) {
            val k = (start + j) % capacity
            v[j] = buffer[k]; t[j] = tsBuffer[k]
        }
        return v to t
    }

    /**
     * A normalized display window: the last [recentSamples] samples (at least 2),
     * downsampled to [maxPoints] (clamped to 2..available) and divided by their
     * peak absolute value, floored at [displayFloor], then clamped to [-1, 1].
     * Returns an empty array if fewer than 2 samples are buffered.
     */
    fun snapshot(recentSamples: Int, maxPoints: Int, displayFloor: Double): FloatArray {
        if (filled < 2) return FloatArray(0)
        val take = recentSamples.coerceAtMost(filled).coerceAtLeast(2)
        // Read the most recent [take] samples in time order.
        val recent = DoubleArray(take)
        val start = ((head - take) % capacity + capacity) % capacity
        for (i in 0 until take) recent[i] = buffer[(start + i) % capacity]

        val outN = maxPoints.coerceIn(2, take)
        val out = FloatArray(outN)
        // Downsample by nearest pick of [outN] points evenly across [take].
        var maxAbs = 0.0
        for (p in 0 until outN) {
            // Maps p=0 to 0 and p=outN-1 to take-1, so both ends are kept. For example, take=300,
            // outN=100, p=50 gives 151. Long keeps the product from overflowing Int.
            val srcIdx = ((p.toLong() * (take - 1)) / (outN - 1)).toInt()
            val v = recent[srcIdx]
            out[p] = v.toFloat()
            val a = if (v < 0) -v else v
            if (a > maxAbs) maxAbs = a
        }
        // A quiet signal is divided by the floor rather than stretched to full scale.
        val norm = if (maxAbs > displayFloor) maxAbs else displayFloor
        for (p in 0 until outN) {
            out[p] = (out[p] / norm).toFloat().coerceIn(-1f, 1f)
        }
        return out
    }
}
