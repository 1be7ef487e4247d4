package ru.velvavio.polarwave3

import kotlin.math.PI

/**
 * Оценка частоты и силы дыхательной ритмики.
 *
 * 1. Band-pass the incoming samples as the difference of two one-pole EMAs.
 * 2. Find the strongest periodic component in the plausible breathing band
 *    ([rateMinBpm]..[rateMaxBpm] per minute).
 * 3. Output = dominant period, strength from autocorrelation peak,
 *    amplitude from the 10..90 percentile spread.
 */
class BreathingEstimator(
    private val fs: Double,
    windowSeconds: Double,
    private val fcLow: Double = 0.08,
    private val fcHigh: Double = 0.6,
    private val rateMinBpm: Double = 6.0,
    private val rateMaxBpm: Double = 30.0,
    private val minStrength: Double = 0.35,
) {
    data class Result(val rateBpm: Double, val strength: Double, val amplitude: Double)

    // Ring buffer: fixed capacity, oldest values overwritten when full.
    private val capacity = (fs * windowSeconds).toInt().coerceAtLeast(16)
    private val buffer = DoubleArray(capacity)
    private var head = 0   // next write position
    private var filled = 0

    // Band-pass: fast EMA (fcHigh) minus slow EMA (fcLow).
    private val aLow = emaAlpha(fcLow, fs)
    private val aHigh = emaAlpha(fcHigh, fs)
    private var slow = Double.NaN
    private var fast = Double.NaN

    companion object {
        /** Alpha for one-pole EMA: y[n] = y[n-1] + a*(x[n]-y[n-1]). */
        fun emaAlpha(fc: Double, fs: Double): Double {
            // Example: fc 0.08 Hz at fs 10 Hz gives x ≈ 0.0503 and alpha ≈ 0.048. Larger fc or
            // smaller fs gives a faster response.
            val x = 2.0 * PI * fc / fs
            return x / (1.0 + x)
        }
    }

    fun add(sample: Double) {
        // Seeding both EMAs with the first sample makes the first band-passed value 0, not a step
        // the size of the raw signal level.
        if (slow.isNaN()) { slow = sample; fast = sample }
        slow += aLow * (sample - slow)
        fast += aHigh * (sample - fast)
        // The fast EMA keeps content below about fcHigh and the slow one below about fcLow, so
        // their difference keeps roughly fcLow..fcHigh.
        val bandPassed = fast - slow
        buffer[head] = bandPassed
        head = (head + 1) % capacity
        if (filled < capacity) filled++
    }

    fun reset() {
        head = 0; filled = 0; slow = Double.NaN; fast = Double.NaN
    }

    /** Whether enough data collected for estimate() (>= one full window). */
    fun isReady(): Boolean = filled >= capacity

    /**
     * Snapshot of breathing wave for visualization: the last [recentSamples]
     * band-passed samples, evenly sampled down to [maxPoints] points and
     * normalized by their own amplitude to [-1, 1]. Contour shape is what
     * matters, not absolute scale. [displayFloor] limits gain on flat
     * segments so that noise is not blown up.
     */
    fun waveformSnapshot(
        recentSamples: Int,
        maxPoints: Int,
        displayFloor: Double,
    ): FloatArray {
        val available = filled
        if (available < 2) return FloatArray(0)
        val take = recentSamples.coerceAtMost(available).coerceAtLeast(2)
        // copy the last 'take' samples in chronological order.
        val startIdx = ((head - take) % capacity + capacity) % capacity
        val recent = DoubleArray(take) { buffer[(startIdx + it) % capacity] }
        val outN = maxPoints.coerceIn(2, take)
        val out = FloatArray(outN)
        var maxAbs = 0.0
        // decimate by picking evenly spaced samples.
        for (p in 0 until outN) {
            // The Long product avoids Int overflow. Endpoints are included: take 100 with outN 10
            // maps p = 9 to index 99.
            val srcIdx = (p.toLong() * (take - 1) / (outN - 1)).toInt()
            val v = recent[srcIdx]
            out[p] = v.toFloat()
            val a = if (v < 0) -v else v
            if (a > maxAbs) maxAbs = a
        }
        // Below displayFloor the gain is fixed, so a flat trace stays small.
        val norm = if (maxAbs > displayFloor) maxAbs else displayFloor
        for (p in 0 until outN) out[p] = (out[p] / norm).toFloat().coerceIn(-1f, 1f)
        return out
    }

    fun estimate(): Result? {
        // Null until one full window has been collected, so every lag sees the same amount of
        // data.
        if (filled < capacity) return null
        // filtered values in chronological order; remove the mean.
        val x = DoubleArray(capacity)
        var mean = 0.0
        for (i in 0 until capacity) {
            // Once the buffer is full, head points at the oldest sample, so head + i walks from
            // oldest to newest.
            val v = buffer[(head + i) % capacity]
            x[i] = v; mean += v
        }
        mean /= capacity
        for (i in 0 until capacity) x[i] -= mean

        // energy for autocorrelation normalization
        var ac0 = 0.0
        for (i in 0 until capacity) ac0 += x[i] * x[i]
        if (ac0 <= 0.0) return null

        // lag range for the breathing rate band
        val lagMin = (fs * 60.0 / rateMaxBpm).toInt().coerceAtLeast(2)
        val lagMax = (fs * 60.0 / rateMinBpm).toInt().coerceAtMost(capacity - 2)
        if (lagMax <= lagMin + 1) return null

        // normalized autocorrelation; pick maximum in lag band.
        val ac = DoubleArray(lagMax + 2)
        for (lag in lagMin - 1..lagMax + 1) {
            if (lag < 1) continue
            var s = 0.0
            for (k in 0 until capacity - lag) s += x[k] * x[k + lag]
            ac[lag] = s / ac0  // [-1..1]
        }
        var bestLag = -1
        var bestVal = minStrength
        for (lag in lagMin..lagMax) {
            val v = ac[lag]
            // A local maximum: strictly above the left neighbour and not below the right one, so
            // on a plateau the first sample wins. It must also beat minStrength and every earlier
            // peak.
            if (v > ac[lag - 1] && v >= ac[lag + 1] && v > bestVal) {
                bestVal = v; bestLag = lag
            }
        }
        if (bestLag < 0) return null   // no evident periodicity

        val strength = bestVal
        val periodS = bestLag / fs
        // Example: bestLag 40 at fs 10 Hz gives a 4 s period, which is 15 per minute.
        val rate = 60.0 / periodS

        // amplitude: spread between the 10th and 90th percentiles of filtered values
        val sorted = x.copyOf()
        sorted.sort()
        val p10 = percentile(sorted, 10.0)
        val p90 = percentile(sorted, 90.0)
        val amp = kotlin.math.abs(p90 - p10)

        return Result(rate, strength, amp)
    }

    private fun percentile(sortedAsc: DoubleArray, p: Double): Double {
        if (sortedAsc.isEmpty()) return 0.0
        // Index is truncated with no interpolation. For 100 values, p10 reads index 9 and p90
        // reads index 89.
        val idx = ((p / 100.0) * (sortedAsc.size - 1)).toInt().coerceIn(0, sortedAsc.size - 1)
        return sortedAsc[idx]
    }
}
