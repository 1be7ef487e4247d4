/*
 * Summarises one device's PPI stream as counts, duration, mean heart rate and RMSSD. It renders
 * them either as JSON or as a short Russian status line. validPct and usable are computed from
 * total and valid on each read, so both outputs always agree with the counts.
 */
package ru.velvavio.polarwave3

import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

/** QC statistics for one device's PPI stream. */
data class PpiStats(
    val total: Int,
    val valid: Int,
    val durationS: Double,
    val meanHr: Double?,
    val rmssd: Double?,
) {
    /**
     * A zero total gives 0% rather than the NaN that 0 / 0.0 would produce.
     */
    val validPct: Double get() = if (total == 0) 0.0 else valid * 100.0 / total
    /**
     * Both thresholds must hold: for example, 70 valid out of 90 is 77.8% and fails even though 70
     * ≥ 60.
     */
    val usable: Boolean get() = valid >= 60 && validPct >= 80.0

    fun toJson(): JSONObject = JSONObject().apply {
        put("ppi_total", total)
        put("ppi_valid", valid)
        // Rounds to one decimal place: 77.777 → 777.77 → 778 → 77.8.
        put("valid_pct", (validPct * 10).roundToInt() / 10.0)
        put("duration_s", (durationS * 10).roundToInt() / 10.0)
        // A missing value is written as JSON null, so the key is still present.
        put("mean_hr_bpm", meanHr?.let { (it * 10).roundToInt() / 10.0 } ?: JSONObject.NULL)
        put("rmssd_prv_ms", rmssd?.let { (it * 10).roundToInt() / 10.0 } ?: JSONObject.NULL)
        put("usable", usable)
    }

    fun describe(): String {
        if (total == 0) return "PPI нет"
        val hr = meanHr?.let { "%.0f".format(Locale.US, it) } ?: "—"
        val rm = rmssd?.let { "%.0f".format(Locale.US, it) } ?: "—"
        return "$valid/$total чистых (${"%.0f".format(Locale.US, validPct)}%) · ЧСС $hr · RMSSD $rm мс" +
            if (usable) " ✓" else " · мало чистых данных"
    }
}
