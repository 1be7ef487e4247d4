package ru.velvavio.polarwave3

/**
 * Tunable thresholds and display flags for dyad metrics.
 */
object DyadConfig {
    /** Whether to show the guidance hint. */
    var showGuidanceHint = false

    /** PLV thresholds for tuning and co-regulation. */
    var plvTuning = 0.4
    /**
     * Global mutable values. A change applies to every reader of these thresholds.
     */
    var plvCoreg = 0.7

    /** Target breathing tempo, per minute. */
    var targetTempoBpm = 7.0

    /** Whether to show biofeedback power. */
    var showBiofeedbackPower = true
}
