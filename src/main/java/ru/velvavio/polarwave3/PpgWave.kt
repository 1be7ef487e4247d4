/*
 * Keeps the last windowSeconds of PPG with its slow baseline removed: an EMA low-pass is
 * subtracted from each sample. snapshot() then returns the newest part as at most maxPoints evenly
 * picked values, scaled to [-1, 1] and optionally sign-flipped.
 */
package ru.velvavio.polarwave3

/**
 * High-passed PPG waveform kept in a ring buffer for display.
 */
class PpgWave(fs: Double, windowSeconds: Double = 5.0,
              baselineCutoffHz: Double = 0.5) {
    /**
     * Example: 100 Hz over 5 s gives 500 samples; never fewer than 32.
     */
    private val capacity = (windowSeconds * fs).toInt().coerceAtLeast(32)
    private val buffer = DoubleArray(capacity)
    private var head = 0
    private var filled = 0
    // High-pass: remove slow baseline, keep the pulse
    private val aBase = BreathingEstimator.emaAlpha(baselineCutoffHz, fs)
    private var baseline = Double.NaN

    fun add(pulse: Double) {
        // The first sample seeds the baseline, so output starts near 0 instead of with a step.
        if (baseline.isNaN()) baseline = pulse
        baseline += aBase * (pulse - baseline)
        val hp = pulse - baseline
        buffer[head] = hp
        head = (head + 1) % capacity
        if (filled < capacity) filled++
    }

    fun reset() { head = 0; filled = 0; baseline = Double.NaN }

    fun snapshot(recentSamples: Int, maxPoints: Int,
                 displayFloor: Double, invert: Boolean): FloatArray {
        val available = filled
        if (available < 2) return FloatArray(0)
        val take = recentSamples.coerceAtMost(available).coerceAtLeast(2)
        // The double modulo keeps the start index non-negative when head < take.
        val startIdx = ((head - take) % capacity + capacity) % capacity
        // copy the last 'take' samples in chronological order.
        val recent = DoubleArray(take) { buffer[(startIdx + it) % capacity] }
        val outN = maxPoints.coerceIn(2, take)
        val out = FloatArray(outN)
        var maxAbs = 0.0
        for (p in 0 until outN) {
            // Example: take = 500 and outN = 220 picks source indices 0, 2, 4, … 499, ending on
            // the newest sample.
            val srcIdx = (p.toLong() * (take - 1) / (outN - 1)).toInt()
            val v = recent[srcIdx]
            out[p] = v.toFloat()
            val a = if (v < 0) -v else v
            if (a > maxAbs) maxAbs = a
        }
        // If the largest magnitude is at or below displayFloor, the floor is used as the divisor,
        // so small noise is not stretched to full scale.
        val norm = if (maxAbs > displayFloor) maxAbs else displayFloor
        val sign = if (invert) -1f else 1f
        for (p in 0 until outN)
            out[p] = (sign * out[p] / norm).toFloat().coerceIn(-1f, 1f)
        return out
    }
}
