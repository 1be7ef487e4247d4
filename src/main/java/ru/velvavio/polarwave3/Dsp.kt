/*
 * Signal-processing routines on plain DoubleArrays. fft is the radix-2 core; hilbertPhase builds
 * an analytic signal with it to get instantaneous phase, and plvAndLead compares two such phase
 * series. The two AR routines share the same steps: mean removal, biased autocorrelation,
 * Levinson-Durbin for the coefficients, then an all-pole spectrum evaluated on 129 frequencies
 * across the band. They differ only in returning either the peak power or the peak frequency in
 * cycles per minute.
 */
package ru.velvavio.polarwave3

/**
 * DSP kernel (pure, without android): in-place Cooley-Tukey FFT, Hilbert
 * phase, PLV and phase lead, AR spectrum.
 */
object Dsp {

    /**
     * Works in place on re and im, which must have the same length, a power of two. The
     * bit-reversal permutation runs first, then the butterfly stages.
     */
    fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        val n = re.size
        var j = 0
        // j holds the bit-reversed index of i and is updated by a reversed binary increment
        // instead of being recomputed.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // The forward transform uses e^(−2πi/len) and the inverse uses the positive exponent.
            val ang = (if (inverse) 2.0 else -2.0) * Math.PI / len
            val wr = Math.cos(ang)
            val wi = Math.sin(ang)
            var i = 0
            while (i < n) {
                // The twiddle factor is advanced by complex multiplication with (wr, wi), so only
                // one cos/sin pair is computed per stage.
                var cwr = 1.0
                var cwi = 0.0
                for (k in 0 until len / 2) {
                    val a = i + k
                    val b = i + k + len / 2
                    val vr = re[b] * cwr - im[b] * cwi
                    val vi = re[b] * cwi + im[b] * cwr
                    re[b] = re[a] - vr; im[b] = im[a] - vi
                    re[a] += vr; im[a] += vi
                    val ncwr = cwr * wr - cwi * wi
                    cwi = cwr * wi + cwi * wr
                    cwr = ncwr
                }
                i += len
            }
            len = len shl 1
        }
        // Only the inverse is scaled by 1/n, so forward followed by inverse returns the input.
        if (inverse) { for (i in 0 until n) { re[i] /= n; im[i] /= n } }
    }

    /** Instant phase via Hilbert transform (FFT method). */
    fun hilbertPhase(x: DoubleArray): DoubleArray {
        val n = x.size
        // fft needs a power of two: other lengths are zero-padded up to the next one.
        var m = 1; while (m < n) m = m shl 1
        // Example: 100 samples are padded with zeros to 128.
        val re = x.copyOf(m); val im = DoubleArray(m)
        fft(re, im, false)
        // Keeps DC and Nyquist, doubles the positive frequencies and zeroes the negative ones,
        // turning the spectrum into that of the analytic signal.
        for (k in 0 until m) {
            val h = when {
                k == 0 -> 1.0
                m % 2 == 0 && k == m / 2 -> 1.0
                k < m / 2 -> 2.0
                else -> 0.0
            }
            re[k] *= h; im[k] *= h
        }
        fft(re, im, true)
        val ph = DoubleArray(n)
        // Only the first n phases are returned, so the padded tail is dropped; values are in (−π,
        // π].
        for (i in 0 until n) ph[i] = Math.atan2(im[i], re[i])
        return ph
    }

    /** PLV and mean phase difference (over the middle 80% of the window). */
    fun plvAndLead(a: DoubleArray, b: DoubleArray): Pair<Double, Double>? {
        // Needs equal lengths and at least 16 samples; otherwise null.
        if (a.size != b.size || a.size < 16) return null
        val pa = hilbertPhase(a); val pb = hilbertPhase(b)
        // The first and last 10% are skipped, where FFT-based Hilbert phase is distorted by the
        // window edges.
        val s = (a.size * 0.1).toInt(); val e = (a.size * 0.9).toInt()
        var sr = 0.0; var si = 0.0; var cnt = 0
        for (i in s until e) {
            val d = pa[i] - pb[i]
            sr += Math.cos(d); si += Math.sin(d); cnt++
        }
        if (cnt == 0) return null
        // The first value is the length of the mean unit phasor of the phase differences (1 =
        // constant offset, near 0 = no locking). The second is its angle in radians, positive when
        // a's phase is ahead of b's.
        return Pair(Math.hypot(sr, si) / cnt, Math.atan2(si, sr))
    }

    /** Maximum of the AR spectrum within [fLo, fHi]. */
    fun arPeakPowerInBand(
        x: DoubleArray, fs: Double, order: Int, fLo: Double, fHi: Double
    ): Double {
        val n = x.size
        // Returns 0 for series shorter than order + 2 or with zero variance.
        if (n < order + 2) return 0.0
        val mean = x.average()
        val d = DoubleArray(n) { x[it] - mean }
        val r = DoubleArray(order + 1)
        // Dividing by n rather than n − k keeps the autocorrelation sequence positive
        // semidefinite, which the recursion relies on.
        for (k in 0..order) {
            var acc = 0.0
            for (i in k until n) acc += d[i] * d[i - k]
            r[k] = acc / n
        }
        if (r[0] <= 0.0) return 0.0
        // Yule-Walker coefficients via Levinson-Durbin recursion
        val a = DoubleArray(order + 1); a[0] = 1.0
        var e = r[0]
        for (i in 1..order) {
            var acc = 0.0
            for (j in 1 until i) acc += a[j] * r[i - j]
            val k = -(r[i] + acc) / e
            // Copied because the update reads a[i − j] while writing a[j].
            val aOld = a.copyOf()
            for (j in 1 until i) a[j] = aOld[j] + k * aOld[i - j]
            a[i] = k
            e *= (1.0 - k * k)
            // If the error variance stops being positive, the recursion stops and the higher
            // coefficients stay zero.
            if (e <= 0.0) { e = 1e-12; break }
        }
        val steps = 128
        var peak = 0.0
        for (s in 0..steps) {
            val f = fLo + (fHi - fLo) * s / steps
            var re = 1.0; var im = 0.0
            for (k in 1..order) {
                val ang = -2.0 * Math.PI * f * k / fs
                re += a[k] * Math.cos(ang)
                im += a[k] * Math.sin(ang)
            }
            val denom = re * re + im * im
            // AR power is e / |A(f)|²; near-zero denominators give 0 instead of a huge value.
            val pw = if (denom > 1e-12) e / denom else 0.0
            if (pw > peak) peak = pw
        }
        return peak
    }

    /** Dominant frequency of the AR spectrum in [fLo, fHi], per minute; null without a prominent peak. */
    fun arDominantFreqBpm(
        x: DoubleArray, fs: Double, order: Int, fLo: Double, fHi: Double
    ): Double? {
        val n = x.size
        // Same preconditions as arPeakPowerInBand, but failures return null.
        if (n < order + 2) return null
        val mean = x.average()
        val d = DoubleArray(n) { x[it] - mean }
        // Yule-Walker for AR coefficients (Levinson recursion)
        val r = DoubleArray(order + 1)
        for (k in 0..order) {
            var acc = 0.0
            for (i in k until n) acc += d[i] * d[i - k]
            r[k] = acc / n
        }
        if (r[0] <= 0.0) return null
        val a = DoubleArray(order + 1); a[0] = 1.0
        var e = r[0]
        for (i in 1..order) {
            var acc = 0.0
            for (j in 1 until i) acc += a[j] * r[i - j]
            val k = -(r[i] + acc) / e
            val aOld = a.copyOf()
            for (j in 1 until i) a[j] = aOld[j] + k * aOld[i - j]
            a[i] = k
            e *= (1.0 - k * k)
            if (e <= 0.0) { e = 1e-12; break }
        }
        // spectrum evaluated on a grid within the band; the peak must be
        // at least 3x the mean power to count as prominent.
        val steps = 128
        // If every power is 0, peakF stays fLo, but the prominence check below then returns null.
        var peak = 0.0; var peakF = fLo
        var sum = 0.0; var cnt = 0
        for (s in 0..steps) {
            val f = fLo + (fHi - fLo) * s / steps
            var re = 1.0; var im = 0.0
            for (k in 1..order) {
                val ang = -2.0 * Math.PI * f * k / fs
                re += a[k] * Math.cos(ang)
                im += a[k] * Math.sin(ang)
            }
            val denom = re * re + im * im
            val pw = if (denom > 1e-12) e / denom else 0.0
            sum += pw; cnt++
            if (pw > peak) { peak = pw; peakF = f }
        }
        val meanPw = if (cnt > 0) sum / cnt else 0.0
        // Example: a band mean of 2 needs a peak of at least 6. On a 0.1–0.4 Hz band the grid step
        // is 0.3/128 Hz, about 0.14 per minute.
        if (meanPw <= 0.0 || peak < 3.0 * meanPw) return null  // nothing prominent
        return 60.0 * peakF
    }
}
