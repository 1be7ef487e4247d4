/*
 * Checks the signal code that the jobs use against synthetic inputs whose answers are known in
 * advance. Most tests build sine waves with the sine helper, feed them through one component, and
 * compare the output with the frequency, phase or gain the wave was built with. Each test also
 * covers an edge case: too few samples, flat input, mismatched lengths, or a reset. The recorder
 * test writes to a temporary folder and reads the files back.
 */
package ru.velvavio.polarwave3

import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules that the jobs rest on: estimators, filters, DSP, resampling and the recorder. */
class SignalRulesTest {
    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so the
     * recorder tests start with no files.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Sample i falls at time i/fs seconds. For example, with fs 10 and hz 0.2, one period is 50
     * samples.
     */
    private fun sine(n: Int, fs: Double, hz: Double, amp: Double = 1.0, phase: Double = 0.0) =
        DoubleArray(n) { amp * sin(2 * PI * hz * it / fs + phase) }

    /**
     * A 30 s window at 10 Hz holds 300 samples, so after 299 samples there is no estimate yet. A
     * 0.2 Hz wave is 0.2 × 60 = 12 breaths per minute.
     */
    @Test fun breathingEstimatorNeedsAFullWindowThenFindsTheRate() {
        val est = BreathingEstimator(fs = 10.0, windowSeconds = 30.0)
        val x = sine(400, 10.0, 0.2, amp = 50.0)
        x.take(299).forEach(est::add)
        assertFalse(est.isReady())
        assertNull(est.estimate())
        x.drop(299).forEach(est::add)
        val r = est.estimate()!!
        assertEquals(12.0, r.rateBpm, 0.5)
        assertTrue(r.strength > 0.8)
        assertTrue(r.amplitude > 50.0)
        est.reset()
        assertNull(est.estimate())
    }

    /**
     * Constant input must give no rate and an all-zero waveform. A small wave must stay small,
     * while a large one is scaled so that its peak is exactly 1.
     */
    @Test fun breathingEstimatorRejectsFlatInputAndKeepsAFlatWaveSmall() {
        val flat = BreathingEstimator(fs = 10.0, windowSeconds = 10.0)
        repeat(200) { flat.add(1000.0) }
        assertNull(flat.estimate())
        assertTrue(flat.waveformSnapshot(100, 50, 8.0).all { it == 0f })

        val quiet = BreathingEstimator(fs = 10.0, windowSeconds = 10.0)
        sine(200, 10.0, 0.2, amp = 1.0).forEach(quiet::add)
        assertTrue(quiet.waveformSnapshot(100, 50, 8.0).all { abs(it) < 0.2f }) // below the floor: not blown up
        val loud = BreathingEstimator(fs = 10.0, windowSeconds = 10.0)
        sine(200, 10.0, 0.2, amp = 100.0).forEach(loud::add)
        val wave = loud.waveformSnapshot(100, 50, 8.0)
        assertEquals(50, wave.size)
        assertEquals(1f, wave.maxOf { abs(it) }, 1e-6f)
    }

    /**
     * With 64 samples at 64 Hz, each bin is 1 Hz wide, so the 5 Hz tone peaks in bin 5. Only bins
     * below Nyquist are searched. The inverse transform must restore the input within 1e-9.
     */
    @Test fun fftRoundTripAndPeak() {
        val x = sine(64, 64.0, 5.0)
        val re = x.copyOf(); val im = DoubleArray(64)
        Dsp.fft(re, im, false)
        val mag = DoubleArray(32) { Math.hypot(re[it], im[it]) }
        assertEquals(5, mag.indices.maxByOrNull { mag[it] })
        Dsp.fft(re, im, true)
        assertArrayEquals(x, re, 1e-9)
    }

    /**
     * A wave delayed by π/2 must show full phase locking and a 90° lead. Noise must give a low
     * locking value. Inputs of unequal length (256 vs 128) or only 8 samples must give null.
     */
    @Test fun plvAndLead() {
        val a = sine(256, 5.0, 0.25)
        val lagging = sine(256, 5.0, 0.25, phase = -PI / 2)
        val (plv, lead) = Dsp.plvAndLead(a, lagging)!!
        assertEquals(1.0, plv, 0.02)
        assertEquals(90.0, Math.toDegrees(lead), 5.0)
        val noise = java.util.Random(1).let { r -> DoubleArray(256) { r.nextGaussian() } }
        assertTrue(Dsp.plvAndLead(a, noise)!!.first < 0.5)
        assertNull(Dsp.plvAndLead(a, a.copyOf(128)))
        assertNull(Dsp.plvAndLead(a.copyOf(8), a.copyOf(8)))
        // A window that is no power of two, such as 100 samples.
        val (plv100, lead100) = Dsp.plvAndLead(sine(100, 5.0, 0.25), sine(100, 5.0, 0.25, phase = -PI / 2))!!
        assertEquals(1.0, plv100, 0.05)
        assertEquals(90.0, Math.toDegrees(lead100), 10.0)
    }

    /**
     * 0.25 Hz is 15 per minute. The model order is 12. Constant input has no peak, and 10 zero
     * samples give zero power.
     */
    @Test fun arSpectrumFindsTheRespiratoryPeak() {
        val r = java.util.Random(2)
        val x = sine(64, 5.0, 0.25).map { it + 0.1 * r.nextGaussian() }.toDoubleArray()
        assertEquals(15.0, Dsp.arDominantFreqBpm(x, 5.0, 12, 0.1, 0.4)!!, 0.5)
        assertTrue(Dsp.arPeakPowerInBand(x, 5.0, 12, 0.15, 0.4) > 10 * Dsp.arPeakPowerInBand(x, 5.0, 12, 1.0, 2.0))
        assertNull(Dsp.arDominantFreqBpm(DoubleArray(64) { 3.0 }, 5.0, 12, 0.1, 0.4))
        assertEquals(0.0, Dsp.arPeakPowerInBand(DoubleArray(10), 5.0, 12, 0.1, 0.4), 0.0)
    }

    /**
     * Only the second half of the output (the last 50 s) is measured, so the filter's start-up
     * transient does not count. Frequencies ten times outside the band must be cut below 0.15.
     */
    @Test fun biquadPassesItsBandOnly() {
        fun gain(hz: Double): Double {
            val bq = Biquad(0.2, 0.7, 50.0)
            val out = sine(5000, 50.0, hz).map(bq::process)
            return out.drop(2500).maxOf { abs(it) }
        }
        assertEquals(1.0, gain(0.2), 0.05)
        assertTrue(gain(2.0) < 0.15)
        assertTrue(gain(0.02) < 0.15)
        val bq = Biquad(0.2, 0.7, 50.0)
        // After reset, the earlier 100.0 input must leave no trace in the output.
        bq.process(100.0); bq.reset()
        assertEquals(0.0, bq.process(0.0), 0.0)
    }

    /**
     * 52 Hz reduced to 5.2 Hz keeps every tenth sample, so 300 inputs give 30. The kept inputs are
     * 0, 10, …, 290, which puts the last timestamp at 290,000 and spaces timestamps 10,000 apart.
     */
    @Test fun respiratoryPvvDecimatesAndKeepsTimestampsAligned() {
        val pv = RespiratoryPvv(52.0, windowSeconds = 10.0)
        assertEquals(5.2, pv.effFs, 1e-9)
        repeat(300) { pv.add(sin(2 * PI * 0.2 * it / 52.0), it * 1000L) }
        assertNull(pv.window(31))
        assertNull(pv.window(1))
        val (v, ts) = pv.windowWithTs(30)!!
        assertEquals(290_000L, ts.last())
        assertEquals(10_000L, ts[1] - ts[0])
        assertArrayEquals(pv.window(30), v, 0.0)
        pv.reset()
        assertNull(pv.window(2))
    }

    /**
     * At 4 Hz output, an RR of 1000 ms gives 60 bpm for one second, which is 4 values. An RR of 0
     * adds nothing. 500 ms gives 120 bpm twice, and 250 ms gives 240 bpm once.
     */
    @Test fun instantaneousHrResampler() {
        val out = mutableListOf<Double>()
        val rs = InstantaneousHrResampler(4.0) { out += it }
        rs.addRr(1000)
        assertEquals(listOf(60.0, 60.0, 60.0, 60.0), out)
        rs.addRr(0)
        rs.addRr(500)
        assertEquals(listOf(120.0, 120.0), out.drop(4))
        rs.reset(); out.clear()
        rs.addRr(250)
        assertEquals(listOf(240.0), out)
    }

    /**
     * The 5000 offset must be removed, so the mean is near 0, and invert must exactly negate the
     * output. A wave with no samples gives an empty snapshot.
     */
    @Test fun ppgWaveRemovesBaselineAndInverts() {
        val w = PpgWave(100.0, windowSeconds = 5.0)
        sine(1000, 100.0, 1.2, amp = 100.0).forEach { w.add(5000 + it) }
        val up = w.snapshot(500, 100, 1.0, invert = false)
        val down = w.snapshot(500, 100, 1.0, invert = true)
        assertEquals(0.0, up.average(), 0.1)
        assertArrayEquals(up, FloatArray(100) { -down[it] }, 1e-6f)
        assertEquals(0, PpgWave(100.0).snapshot(10, 10, 1.0, false).size)
    }

    /**
     * Opening the same session a second time appends to its files without writing the header
     * again.
     */
    @Test fun sessionRecorderWritesEachHeaderOnce() {
        val r = SessionRecorder(tmp.root, "S1")
        r.write("a", "H", "1"); r.write("a", "H", "2"); r.write("b", "G", "3")
        r.close()
        SessionRecorder(tmp.root, "S1").apply { write("a", "H", "4"); close() }
        val dir = File(tmp.root, "sessions/S1")
        assertEquals(dir.absolutePath, r.path)
        assertEquals(listOf("H", "1", "2", "4"), File(dir, "a.txt").readLines())
        assertEquals(listOf("G", "3"), File(dir, "b.txt").readLines())
    }
}
