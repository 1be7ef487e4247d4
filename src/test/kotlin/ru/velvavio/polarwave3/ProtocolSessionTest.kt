package ru.velvavio.polarwave3

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** ProtocolSession and PpiStats, classes from another version, as a caller uses them. */
class ProtocolSessionTest {
    @get:Rule val tmp = TemporaryFolder()
    private val setup = ProtocolSetup("P01-S1", "C01", "T01", 1, "tactile", "dyad", restPreMin = 5, restPostMin = 3)

    private fun ProtocolSession.events() = toJson().getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test fun stepsRunInOrderToDone() {
        val s = ProtocolSession(setup, 0L, null, null)
        val seen = mutableListOf(s.step)
        var t = 0L
        while (s.step != Step.DONE) seen += s.next(now = ++t * 1000)
        assertEquals(Step.values().toList(), seen)
        assertEquals(Step.DONE, s.next(now = 99_000))
        val ev = s.events()
        assertEquals(listOf("session_start", "phase_start"), ev.take(2).map { it.getString("type") })
        assertEquals(1, ev.count { it.getString("type") == "session_end" })
        assertEquals("completed", ev.last().getString("code"))
        val phases = s.toJson().getJSONArray("phases")
        assertEquals(Step.values().size - 1, phases.length())
        assertEquals("rest_pre", phases.getJSONObject(1).getString("phase"))
        assertEquals(1.0, phases.getJSONObject(1).getDouble("duration_s"), 0.0)
        assertEquals(7000L, s.endMs)
    }

    @Test fun timedRestsTickRestartAndAbort() {
        val closed = mutableListOf<Triple<String, Long, Long>>()
        val s = ProtocolSession(setup, 0L, null, null)
        s.onRestClosed = { p, a, b -> closed += Triple(p, a, b) }
        assertFalse(s.tick(1_000_000)) // not a rest
        s.next(now = 10_000)
        assertEquals(Step.REST_PRE, s.step)
        s.restartRest(now = 70_000)
        assertFalse(s.tick(369_999))
        assertTrue(s.tick(370_900))
        assertEquals(Step.S0, s.step)
        assertEquals(370_000L, s.stepStartMs) // closed at its planned end, not at the tick
        assertEquals(listOf(Triple("rest_pre", 10_000L, 70_000L), Triple("rest_pre", 70_000L, 370_000L)), closed)
        s.restartRest(now = 380_000) // only in a rest
        assertEquals(370_000L, s.stepStartMs)

        s.abort(now = 400_000)
        s.abort(now = 500_000)
        assertTrue(s.aborted)
        assertEquals(Step.DONE, s.step)
        val ends = s.events().filter { it.getString("type") == "session_end" }
        assertEquals(listOf("aborted"), ends.map { it.getString("code") })
        assertEquals("aborted", s.events().last { it.getString("type") == "phase_end" }.getJSONObject("details").getString("reason"))
    }

    @Test fun ratingsMarkersFormsAndCondition() {
        val s = ProtocolSession(setup, 0L, null, null)
        s.addRating("S0", listOf(4, 4, 4, 4), 2, 8, 1000, false, now = 2000)
        assertEquals("S1", s.nextMidLabel())
        s.addRating("S1", emptyList(), null, null, 3000, true, now = 4000)
        assertEquals("S2", s.nextMidLabel())
        assertNull(s.stateDelta())
        s.addRating("SF", listOf(5, 6, 5, 6), 1, 9, 5000, false, now = 6000)
        assertEquals("S2", s.nextMidLabel())
        assertEquals(1.5, s.stateDelta()!!, 1e-9)
        assertNull(s.ratings[1].mean)

        s.marker("verbal_cue", "Вербальная подсказка", now = 3_725_000)
        s.marker("verbal_cue", "Вербальная подсказка", now = 3_726_000)
        assertEquals(2, s.markerCounts["verbal_cue"])
        assertEquals("Вербальная подсказка · 62:06", s.lastMarker)

        s.setForm("core_om_pre", true, now = 7000)
        assertEquals(7000L, s.coreOmDone)
        s.setForm("core_om_pre", false, now = 8000)
        assertNull(s.coreOmDone)
        s.changeCondition("tactile", now = 9000)
        s.changeCondition("verbal", now = 9000)
        assertEquals("verbal", s.condition)
        val types = s.events().map { it.getString("type") }
        assertEquals(listOf("session_start", "phase_start", "state_rating", "state_rating", "state_rating", "marker",
            "marker", "form_completed", "form_unchecked", "condition_change"), types)
        assertEquals("tactile", s.events().last().getJSONObject("details").getString("from"))
    }

    @Test fun eventsFileThroughSessionRecorder() {
        val rec = SessionRecorder(tmp.root, "S")
        val s = ProtocolSession(setup, 0L, rec, rec.path)
        s.marker("other", "a;b", now = 1500)
        s.next(now = 2000)
        rec.close()
        val lines = File(rec.path, "P01-S1_events.txt").readLines()
        assertEquals("Phone timestamp;t_s;type;code;phase;details", lines[0])
        assertEquals(1, lines.count { it.startsWith("Phone timestamp") })
        assertEquals(5, lines.size - 1)
        assertTrue(lines.drop(1).all { it.split(';').size == 6 })
        assertEquals(listOf("1.5", "marker", "other", "pre_forms"), lines[3].split(';').subList(1, 5))
    }

    @Test fun toJsonKeepsNulls() {
        val s = ProtocolSession(setup.copy(clientSensor = "A1B2C3D4", allSensors = listOf("A1B2C3D4")), 0L, null, null)
        val j = s.toJson()
        assertEquals(ProtocolConfig.SCHEMA, j.getString("schema"))
        assertEquals(ProtocolConfig.QC_RULES, j.getString("qc_rules"))
        assertEquals(JSONObject.NULL, j.get("ended_at"))
        assertEquals(JSONObject.NULL, j.getJSONObject("sensors").get("therapist"))
        assertEquals("A1B2C3D4", j.getJSONObject("sensors").getString("client"))
        assertEquals(JSONObject.NULL, j.get("state_delta_SF_S0"))
        assertEquals(JSONObject.NULL, j.getJSONObject("post").get("client_helpfulness_0_10"))
        assertEquals(JSONObject.NULL, j.getJSONObject("forms_outside_app").get("wai_sr_client"))
        assertEquals(300, j.getInt("rest_pre_planned_s"))
        assertEquals("pre_forms", j.getString("current_step"))
        assertTrue(j.getString("started_at").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}([+-]\d\d:\d\d|Z)""")))
    }

    @Test fun ppiStats() {
        val good = PpiStats(total = 100, valid = 90, durationS = 80.04, meanHr = 61.26, rmssd = 42.0)
        assertTrue(good.usable)
        assertEquals("90/100 чистых (90%) · ЧСС 61 · RMSSD 42 мс ✓", good.describe())
        assertFalse(PpiStats(80, 60, 60.0, 60.0, null).usable) // 75%
        assertFalse(PpiStats(59, 59, 60.0, 60.0, null).usable) // too few
        val weak = PpiStats(3, 1, 2.0, null, null)
        assertEquals("1/3 чистых (33%) · ЧСС — · RMSSD — мс · мало чистых данных", weak.describe())
        assertEquals("PPI нет", PpiStats(0, 0, 0.0, null, null).describe())
        val j = weak.toJson()
        assertEquals(33.3, j.getDouble("valid_pct"), 0.0)
        assertEquals(JSONObject.NULL, j.get("mean_hr_bpm"))
        assertEquals(80.0, good.toJson().getDouble("duration_s"), 0.0)
        assertEquals(61.3, good.toJson().getDouble("mean_hr_bpm"), 0.0)
    }
}
