/*
 * Holds one state rating (item answers, distress, safety, open and save times, skip flag) and
 * turns it into JSON. Times are written twice: as ISO strings with offset via isoWithOffset, and
 * as seconds relative to a session start the caller passes in. Missing values become JSON null.
 */
package ru.velvavio.polarwave3

import org.json.JSONArray
import org.json.JSONObject

data class StateRating(
    val label: String,
    val items: List<Int?>,
    val distress: Int?,
    val safety: Int?,
    val openedMs: Long,
    val savedMs: Long,
    val skipped: Boolean
) {
    // Average of the items, only when there are items and all of them are answered
    val mean: Double?
        get() = if (items.isNotEmpty() && items.all { it != null }) items.filterNotNull().average() else null

    /**
     * Relative times are plain differences divided by 1000; for example, openedMs 5500 with
     * startMs 1000 gives t_opened_s 4.5.
     */
    fun toJson(startMs: Long): JSONObject = JSONObject().apply {
        put("label", label)
        put("opened_iso", isoWithOffset(openedMs))
        put("saved_iso", isoWithOffset(savedMs))
        put("t_opened_s", (openedMs - startMs) / 1000.0)
        put("t_saved_s", (savedMs - startMs) / 1000.0)
        // Unanswered items stay in the array as null, so each position still matches its item.
        put("items", JSONArray().also { arr -> items.forEach { arr.put(it ?: JSONObject.NULL) } })
        put("mean", mean ?: JSONObject.NULL)
        put("distress", distress ?: JSONObject.NULL)
        put("safety", safety ?: JSONObject.NULL)
        put("skipped", skipped)
    }
}
