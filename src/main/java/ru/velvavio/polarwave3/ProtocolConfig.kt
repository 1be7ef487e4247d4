/*
 * Holds fixed protocol constants: the self-report state items, therapist marker tags paired with
 * Russian labels, a schema identifier and a plain-text summary of the PPI quality rules. Markers
 * are ordered pairs, so the tag is first and the label second.
 */
package ru.velvavio.polarwave3

object ProtocolConfig {
    /** Self-report state items. */
    val STATE_ITEMS = listOf(
        "I notice a distinct bodily sensation",
        "I can describe its location or quality",
        "I can notice changes in the sensation",
        "I can respond to it with a sense of choice",
    )

    /** Therapist moment markers: (tag, short label). */
    val MARKERS = listOf(
        "tactile_guidance" to "Касание / руки",
        "verbal_cue" to "Вербальная подсказка",
        "breathing_instruction" to "Дыхательная инструкция",
        "centering" to "Центрирование",
        "posture_change" to "Смена позы",
        "movement" to "Движение",
        "emotional_activation" to "Эмоц. активация",
        "distress" to "Дистресс",
        "rupture_repair" to "Разрыв / восстановление",
        "feedback_viewed" to "Взгляд на сигнал",
        "sensor_issue" to "Датчик / техника",
        "other" to "Другое",
    )

    const val SCHEMA = "polarwave3-session/0.1"

    /**
     * The 60-valid and 80% thresholds in this text match PpiStats.usable, so a change to one
     * should also be made in the other.
     */
    const val QC_RULES =
        "PPI valid if 300..2000 ms, error estimate <= 30 ms, blocker = 0; " +
        "RMSSD over consecutive valid pairs with gap <= 3 s (needs >= 30 pairs); " +
        "window usable if >= 60 valid and >= 80% valid. Provisional, not publication-grade."
}
