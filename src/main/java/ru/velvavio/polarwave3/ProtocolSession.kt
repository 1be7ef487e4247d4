/*
 * Tracks one protocol session as Compose-observable state: the current Step and its start time,
 * state ratings, moment markers, form check-offs and post-session answers. The navigation methods
 * next, restartRest, tick and abort close the current phase into a JSON phase record and then open
 * the next phase or end the session. Each phase change, rating, marker, form toggle and condition
 * change goes through logEvent, which keeps the event in memory and also writes it as a
 * semicolon-separated line through the recorder. Rest segments are reported through onRestClosed
 * when they close. toJson can be called at any moment and builds a snapshot of that moment.
 */
package ru.velvavio.polarwave3

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * The session: steps advance in [Step] order; rest phases are timed and can be restarted.
 * Each event is also written immediately through [recorder], so an interruption loses nothing.
 */
class ProtocolSession(
    val setup: ProtocolSetup,
    val startMs: Long,
    private val recorder: SessionRecorder?,
    val recordingDir: String?
) {
    /**
     * Starts at PRE_FORMS and is changed only by openPhase, next and abort.
     */
    var step by mutableStateOf(Step.PRE_FORMS); private set
    /**
     * Begins at startMs, so the first phase is timed from the session start; tick measures the
     * rest deadline from this value.
     */
    var stepStartMs by mutableStateOf(startMs); private set
    /**
     * Stays null until next reaches DONE or abort runs, and is then serialized as ended_at.
     */
    var endMs by mutableStateOf<Long?>(null); private set
    var aborted by mutableStateOf(false); private set
    /** Therapy condition: initially from the setup, can be changed mid-session. */
    var condition by mutableStateOf(setup.condition); private set

    /**
     * Kept in the order added; stateDelta takes the first S0 and the last SF from it.
     */
    val ratings = mutableStateListOf<StateRating>()
    /**
     * Keyed by marker code and incremented on each marker call.
     */
    val markerCounts = mutableStateMapOf<String, Int>()
    var lastMarker by mutableStateOf<String?>(null); private set

    /**
     * Completion times in ms, set by setForm; null means the form is not checked.
     */
    var coreOmDone by mutableStateOf<Long?>(null)
    var traitBatteryDone by mutableStateOf<Long?>(null)
    var waiClientDone by mutableStateOf<Long?>(null)
    var waiTherapistDone by mutableStateOf<Long?>(null)

    /**
     * These post-session answers are assigned directly and are not logged as events; toJson writes
     * a null as JSON null under post.
     */
    var helpfulness by mutableStateOf<Int?>(null)
    var tolerability by mutableStateOf<Int?>(null)
    var namedChange by mutableStateOf<Int?>(null)
    var adherence by mutableStateOf<Int?>(null)
    var tactileUsed by mutableStateOf<Boolean?>(null)
    var adverse by mutableStateOf(false)
    var note by mutableStateOf("")

    /** Rest QC by phase; written to the session JSON as qc_rest. */
    val qc: MutableMap<String, JSONObject> = mutableMapOf()
    /** UI mirror of the rest QC as text. */
    val qcText = mutableStateMapOf<String, String>()

    /**
     * Holds only closed phases, so each restarted rest segment gets its own record.
     */
    private val phases = mutableListOf<JSONObject>()
    /**
     * Counts ratings other than S0 and SF; after two mid ratings, nextMidLabel gives S3.
     */
    private var midCount = 0

    private val events = mutableListOf<JSONObject>()
    private val eventsFile = "${setup.sessionCode}_events"
    private val eventsHeader = "Phone timestamp;t_s;type;code;phase;details"

    /**
     * Both init events are stamped at startMs, so their t_s is 0.0.
     */
    init {
        logEvent(startMs, "session_start", setup.mode, null)
        logEvent(startMs, "phase_start", step.code, null)
    }

    /** Planned duration of the rest phase, ms. */
    fun plannedRestMs(s: Step) = when (s) {
        // Converts minutes to ms; for example, 5 minutes gives 300000.
        Step.REST_PRE -> setup.restPreMin * 60_000L
        Step.REST_POST -> setup.restPostMin * 60_000L
        else -> 0L
    }

    fun isRest() = step == Step.REST_PRE || step == Step.REST_POST
    fun nextMidLabel() = "S${midCount + 1}"

    /** Called when a rest phase closes, with the phase code and its segment [from, to]. */
    var onRestClosed: ((phase: String, fromMs: Long, toMs: Long) -> Unit)? = null

    // --- event log (+ immediate write to its file) ---

    fun logEvent(ms: Long, type: String, code: String, details: JSONObject?) {
        // t_s is in fractional seconds, so 1500 ms after start gives 1.5. phase is the step at the
        // moment of logging, which is why phase_end carries the phase being closed.
        events.add(JSONObject().apply {
            put("iso", isoWithOffset(ms))
            put("t_s", (ms - startMs) / 1000.0)
            put("type", type); put("code", code); put("phase", step.code)
            if (details != null) put("details", details)
        })
        // Semicolons inside details become commas so each line keeps six fields; without details
        // the last field is empty.
        val det = (details?.toString() ?: "").replace(';', ',')
        recorder?.write(eventsFile, eventsHeader,
            "${isoWithOffset(ms)};${(ms - startMs) / 1000.0};$type;$code;${step.code};$det")
    }

    /**
     * Reads step before anything changes it, so it must run before openPhase or before step is set
     * to DONE.
     */
    private fun closePhase(ms: Long, reason: String) {
        val s = step
        phases.add(JSONObject().apply {
            put("phase", s.code)
            put("start_iso", isoWithOffset(stepStartMs)); put("end_iso", isoWithOffset(ms))
            put("start_ms", stepStartMs); put("end_ms", ms)
            put("t_start_s", (stepStartMs - startMs) / 1000.0)
            put("t_end_s", (ms - startMs) / 1000.0)
            put("duration_s", (ms - stepStartMs) / 1000.0)
            put("end_reason", reason)
        })
        logEvent(ms, "phase_end", s.code, JSONObject().put("reason", reason))
        // Fires for every closed rest segment, whether it ended by timer, restart, abort or manual
        // advance.
        if (s == Step.REST_PRE || s == Step.REST_POST) onRestClosed?.invoke(s.code, stepStartMs, ms)
    }

    private fun openPhase(s: Step, ms: Long) {
        step = s; stepStartMs = ms
        logEvent(ms, "phase_start", s.code, null)
    }

    // --- navigation ---

    /** Move to the next phase. Returns the new step. */
    fun next(reason: String = "manual", now: Long = System.currentTimeMillis()): Step {
        // After DONE, further calls log nothing and return DONE.
        if (step == Step.DONE) return step
        closePhase(now, reason)
        val nxt = Step.values()[step.ordinal + 1]
        if (nxt == Step.DONE) {
            // DONE gets no phase_start and no phase record; the session_end event is logged with
            // DONE as its phase.
            step = Step.DONE; stepStartMs = now; endMs = now
            logEvent(now, "session_end", "completed", null)
        } else openPhase(nxt, now)
        return step
    }

    /** Restart rest: from now it is timed anew (the old segment remains in the log). Rest phases only. */
    fun restartRest(now: Long = System.currentTimeMillis()) {
        // Outside a rest phase this does nothing and logs nothing.
        if (!isRest()) return
        val s = step
        closePhase(now, "restarted")
        // Reopens the same step with a new stepStartMs, so tick's deadline starts again from now.
        openPhase(s, now)
    }

    /** Per timer tick: if the planned duration of the rest phase has elapsed — move on. Returns true if auto-advanced. */
    fun tick(now: Long): Boolean {
        if (!isRest()) return false
        // A planned duration of 0 makes the first tick advance at once.
        val end = stepStartMs + plannedRestMs(step)
        // Closes at the planned end, not at now. With start 10000, planned 300000 and a tick at
        // 312000, the phase ends and the next opens at 310000.
        if (now >= end) { next("timer", end); return true }
        return false
    }

    /** Abort the entire session. */
    fun abort(now: Long = System.currentTimeMillis()) {
        // Closes the current phase with reason aborted; DONE itself is not opened as a phase.
        if (step == Step.DONE) return
        closePhase(now, "aborted")
        aborted = true
        step = Step.DONE; stepStartMs = now; endMs = now
        logEvent(now, "session_end", "aborted", null)
    }

    // --- data ---

    fun addRating(label: String, items: List<Int>, distress: Int?, safety: Int?,
                  openedMs: Long, skipped: Boolean, now: Long = System.currentTimeMillis()) {
        val r = StateRating(label, items, distress, safety, openedMs, now, skipped)
        ratings.add(r)
        // Only mid-session labels advance the counter behind nextMidLabel.
        if (label != "S0" && label != "SF") midCount++
        logEvent(now, "state_rating", label, r.toJson(startMs))
    }

    /** Moment marker: counts by code and remembers the label with the elapsed session time. */
    fun marker(code: String, label: String, now: Long = System.currentTimeMillis()) {
        markerCounts[code] = (markerCounts[code] ?: 0) + 1
        // Whole seconds since the start; 754 s is shown as 12:34, and 6000 s as 100:00.
        val t = (now - startMs) / 1000
        lastMarker = String.format(Locale.US, "%s \u00b7 %02d:%02d", label, t / 60, t % 60)
        logEvent(now, "marker", code, JSONObject().put("label", label))
    }

    fun setForm(name: String, done: Boolean, now: Long = System.currentTimeMillis()) {
        // Unchecking clears the timestamp; an unknown name changes no field but is still logged.
        val v = if (done) now else null
        when (name) {
            "core_om_pre" -> coreOmDone = v
            "trait_battery_intake" -> traitBatteryDone = v
            "wai_sr_client" -> waiClientDone = v
            "wai_sr_therapist" -> waiTherapistDone = v
        }
        logEvent(now, if (done) "form_completed" else "form_unchecked", name, null)
    }

    fun changeCondition(c: String, now: Long = System.currentTimeMillis()) {
        // Setting the same condition again logs no event.
        if (c == condition) return
        val old = condition; condition = c
        logEvent(now, "condition_change", c, JSONObject().put("from", old))
    }

    /**
     * With an S0 mean of 2.0 and an SF mean of 3.5 this returns 1.5; it returns null if either
     * rating or its mean is missing.
     */
    fun stateDelta(): Double? {
        val s0 = ratings.firstOrNull { it.label == "S0" }?.mean
        val sf = ratings.lastOrNull { it.label == "SF" }?.mean
        return if (s0 != null && sf != null) sf - s0 else null
    }

    /**
     * Turns a missing timestamp into JSON null so the key is still written.
     */
    private fun tsOrNull(ms: Long?): Any = if (ms != null) isoWithOffset(ms) else JSONObject.NULL

    // --- serialization (full snapshot) ---

    fun toJson(): JSONObject = JSONObject().apply {
        put("schema", ProtocolConfig.SCHEMA)
        put("app", "PolarWave3")
        put("session_code", setup.sessionCode)
        put("client_code", setup.clientCode)
        put("therapist_code", setup.therapistCode)
        put("session_number", setup.sessionNumber)
        put("mode", setup.mode)
        put("condition_planned", setup.condition)
        put("condition_final", condition)
        put("timezone", TimeZone.getDefault().id)
        put("started_at", isoWithOffset(startMs))
        put("start_ms", startMs)
        // While the session is running, ended_at is JSON null and current_step shows the live
        // phase.
        put("ended_at", tsOrNull(endMs))
        put("aborted", aborted)
        put("current_step", step.code)
        // Minutes are turned into seconds here, so 5 gives 300.
        put("rest_pre_planned_s", setup.restPreMin * 60)
        put("rest_post_planned_s", setup.restPostMin * 60)
        put("sensors", JSONObject().apply {
            put("therapist", setup.therapistSensor ?: JSONObject.NULL)
            put("client", setup.clientSensor ?: JSONObject.NULL)
            put("all", JSONArray().apply { setup.allSensors.forEach { put(it) } })
        })
        put("ppi_enabled", setup.ppiEnabled)
        put("recording_dir", recordingDir ?: JSONObject.NULL)
        // The phase still open is not included; only closed phases appear here.
        put("phases", JSONArray().apply { phases.forEach { put(it) } })
        put("state_items", JSONArray().apply { ProtocolConfig.STATE_ITEMS.forEach { put(it) } })
        // Each rating is serialized with times relative to startMs.
        put("states", JSONArray().apply { ratings.forEach { put(it.toJson(startMs)) } })
        put("state_delta_SF_S0", stateDelta() ?: JSONObject.NULL)
        put("forms_outside_app", JSONObject().apply {
            put("core_om_pre", tsOrNull(coreOmDone))
            put("trait_battery_intake", tsOrNull(traitBatteryDone))
            put("wai_sr_client", tsOrNull(waiClientDone))
            put("wai_sr_therapist", tsOrNull(waiTherapistDone))
        })
        put("post", JSONObject().apply {
            put("client_helpfulness_0_10", helpfulness ?: JSONObject.NULL)
            put("client_tolerability_0_10", tolerability ?: JSONObject.NULL)
            put("client_named_change_0_10", namedChange ?: JSONObject.NULL)
            put("therapist_adherence_0_10", adherence ?: JSONObject.NULL)
            put("tactile_component_used", tactileUsed ?: JSONObject.NULL)
            put("adverse_event_or_early_stop", adverse)
            put("note", note)
        })
        put("marker_counts", JSONObject().apply { markerCounts.forEach { (k, v) -> put(k, v) } })
        // Nothing in this class writes qc; its entries come from callers through the public map.
        put("qc_rest", JSONObject().apply { qc.forEach { (k, v) -> put(k, v) } })
        put("qc_rules", ProtocolConfig.QC_RULES)
        // Lists the same events that were written line by line to the events file.
        put("events", JSONArray().apply { events.forEach { put(it) } })
    }
}
