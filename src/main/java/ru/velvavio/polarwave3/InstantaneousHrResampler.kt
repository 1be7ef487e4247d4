/*
 * Turns RR intervals into HR values on a fixed grid of fs per second; each grid point gets the HR
 * of the interval that covers it. Example: at 4 Hz (250 ms steps) one 1000 ms interval emits four
 * samples at 60 bpm.
 */
package ru.velvavio.polarwave3

/**
 * Resamples RR intervals into a uniform instantaneous HR series at [fs] Hz.
 */
class InstantaneousHrResampler(
    private val fs: Double = 4.0,
    private val onSample: (Double) -> Unit,
) {
    private val stepMs = 1000.0 / fs
    private var clockMs = 0.0
    private var elapsedMs = 0.0
    private var currentHr = Double.NaN

    fun addRr(rrMs: Int) {
        if (rrMs <= 0) return
        currentHr = 60000.0 / rrMs
        elapsedMs += rrMs
        // The first grid point sits one step after the stream start, not at time zero.
        if (clockMs == 0.0) clockMs = stepMs
        while (clockMs <= elapsedMs) {
            onSample(currentHr)
            clockMs += stepMs
        }
    }

    fun reset() {
        clockMs = 0.0
        elapsedMs = 0.0
        currentHr = Double.NaN
    }
}
