/*
 * Tests the plug-in's sync bridge against a local sync server that accepts only unit code UNIT-7.
 * It covers settings across restarts, enrolment, queued patient edits with revision conflicts,
 * handovers and deletion, and failures when not enrolled or when the server is down. Each test
 * gets a fresh host, page and bridge from the field initializers, and stop tears down both host
 * and server. Asynchronous bridge calls take a request id and answer by evaluating JavaScript in
 * the WebView. ask turns this into a blocking call by pumping the main looper and scanning the
 * evaluated scripts for that id.
 */
package se.selrilor.atak.plugin

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.selrilor.stubs.SyncServerStub

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Only UNIT-7 is set up, so enrolment with any other code is expected to fail with a 403
     * status.
     */
    private val server = SyncServerStub(0, setOf("UNIT-7"), null).apply { start() }
    private val host = PluginHost()
    private val webView = host.startAndShow()
    /**
     * This is a var because host.restart() hands back a new bridge, which tests store here before
     * reading persisted values.
     */
    private var bridge = host.bridge()
    private val evaluated = ArrayList<String>()
    /**
     * Counter behind the request ids, so each ask in a test gets a distinct id: req-0, req-1 and
     * so on.
     */
    private var nextReq = 0

    @After
    fun stop() {
        host.plugin.onStop()
        server.stop()
    }

    /** Makes a request through the bridge and waits for the page to be handed its answer. */
    private fun ask(call: NativeBridge.(String) -> Unit): JSONObject {
        val reqId = "req-${nextReq++}"
        // The lambda is a NativeBridge extension, so a call such as enroll("UNIT-7", it) runs with
        // the fresh id as its last argument.
        bridge.call(reqId)
        val main = shadowOf(Looper.getMainLooper())
        // Allows up to 500 rounds, each draining the main looper and then sleeping 20 ms, so about
        // 10 s plus task time pass before the call fails with an error.
        repeat(500) {
            while (!main.isIdle) {
                main.runOneTask()
                // The shadow keeps only the latest evaluated script, so it is read after every
                // single task; reading once per round would lose answers overwritten by later
                // scripts.
                shadowOf(webView).lastEvaluatedJavascript?.let { evaluated += it }
            }
            // The answer script ends with the quoted id, a comma and a space, one JSON string
            // literal and then ");". For example …("req-3", "{\"ok\":true}"); is cut down to the
            // literal, which is parsed as a string and then as the reply object.
            evaluated.firstOrNull { it.contains(JSONObject.quote(reqId)) }?.let { js ->
                return JSONObject(JSONTokener(js.substringAfter("${JSONObject.quote(reqId)}, ").removeSuffix(");")).nextValue() as String)
            }
            Thread.sleep(20)
        }
        error("no answer for $reqId")
    }

    /**
     * Sync state is read synchronously; the tests use its pending, lastSyncAt, lastError, enrolled
     * and callSign fields.
     */
    private fun state() = JSONObject(bridge.getSyncState())

    /**
     * Shared set-up: point the bridge at the local server, set call sign ALPHA and enrol with the
     * accepted code, failing the test if enrolment is refused.
     */
    private fun enrol() {
        bridge.setServerUrl(server.url())
        bridge.setSyncCallSign("ALPHA")
        assertTrue(ask { enroll("UNIT-7", it) }.getBoolean("ok"))
    }

    /**
     * Builds one queued edit as JSON text; baseRevision is the revision the edit is made on top
     * of.
     */
    private fun op(id: String, base: Int, name: String) =
        JSONObject().put("patientId", id).put("baseRevision", base).put("record", JSONObject().put("name", name)).toString()

    @Test
    fun settingsAreKeptAcrossRestarts() {
        // Before any setting is made, the server URL is the build's default.
        assertEquals(BuildConfig.DEFAULT_API_URL, bridge.getServerUrl())
        assertTrue(bridge.setServerUrl(server.url()))
        bridge.setSyncCallSign("ALPHA")
        // The restart replaces the bridge, so the asserts below read values that survived the
        // restart.
        bridge = host.restart()
        assertEquals(server.url(), bridge.getServerUrl())
        assertEquals("ALPHA", JSONObject(bridge.getSelfInfo()).getString("callSign"))
        assertEquals("ALPHA", state().getString("callSign"))
    }

    @Test
    fun enrolmentNeedsAKnownUnitCode() {
        bridge.setServerUrl(server.url())
        // An unknown code is refused with the 403 status in the error text, an empty code is
        // refused as well, and neither one enrols.
        val unknown = ask { enroll("UNIT-9", it) }
        assertFalse(unknown.getBoolean("ok"))
        assertTrue(unknown.getString("error").contains("403"))
        assertFalse(ask { enroll("", it) }.getBoolean("ok"))
        assertFalse(state().getBoolean("enrolled"))

        val good = ask { enroll("UNIT-7", it) }
        assertTrue(good.getBoolean("ok"))
        assertEquals("UNIT-7", good.getJSONObject("result").getString("unitCode"))
        // The enrolment answer handed to the page is expected not to carry a token.
        assertFalse(good.getJSONObject("result").has("token"))
        // Enrolment is expected to survive a restart; the raw state string is checked without
        // parsing.
        assertTrue(host.restart().getSyncState().contains("\"enrolled\":true"))
    }

    @Test
    fun queuedOperationsSyncAndConflictsResolve() {
        enrol()
        // Two edits of p1, on base 0 and then base 1, are expected to leave the server at revision
        // 2 once the queue drains.
        assertTrue(bridge.queueSyncOperation(op("p1", 0, "Doe")))
        assertTrue(bridge.queueSyncOperation(op("p1", 1, "Doe, John")))
        waitFor { state().getInt("pending") == 0 }
        assertTrue(state().getLong("lastSyncAt") > 0)

        // Search is expected to match regardless of case: the query john finds the record named
        // "Doe, John".
        val found = ask { searchPatients("john", it) }.getJSONArray("result")
        assertEquals("p1", found.getJSONObject(0).getString("id"))
        assertEquals(2, ask { fetchPatient("p1", it) }.getJSONObject("result").getInt("revision"))

        // Base 1 is now stale because the server is at revision 2, so this edit is expected to
        // show up as a conflict rather than a new revision, though pending still drains to 0.
        bridge.queueSyncOperation(op("p1", 1, "Roe"))
        waitFor { state().getInt("pending") == 0 }
        val conflicts = ask { getConflicts("ALPHA", it) }.getJSONArray("result")
        assertEquals("Roe", conflicts.getJSONObject(0).getJSONObject("record").getString("name"))
        val body = JSONObject().put("patientId", "p1").put("record", JSONObject().put("name", "Roe")).toString()
        // Resolving with the conflicting record is expected to empty the conflict list and to add
        // Roe as the third revision, as the history below shows.
        assertTrue(ask { resolvePatient(body, it) }.getBoolean("ok"))
        assertEquals(0, ask { getConflicts("ALPHA", it) }.getJSONArray("result").length())
        val revisions = ask { getPatientRevisions("p1", it) }.getJSONArray("result")
        assertEquals(listOf("Doe", "Doe, John", "Roe"), (0 until 3).map { revisions.getJSONObject(it).getJSONObject("record").getString("name") })
    }

    @Test
    fun handoversAndDeletion() {
        enrol()
        bridge.queueSyncOperation(op("p2", 0, "Poe"))
        waitFor { state().getInt("pending") == 0 }
        val body = JSONObject().put("to", "BRAVO").toString()
        assertTrue(ask { serverHandover("p2", "h1", body, it) }.getBoolean("ok"))
        // Repeating handover h1 is expected to have no further effect: BRAVO still sees exactly
        // one handover.
        ask { serverHandover("p2", "h1", body, it) }
        val handovers = ask { getHandovers("BRAVO", it) }.getJSONArray("result")
        assertEquals(1, handovers.length())
        assertEquals("p2", handovers.getJSONObject(0).getString("patientId"))

        // Deleting for BRAVO is expected to report exactly the handed-over p2, and afterwards
        // fetching p2 fails.
        assertEquals(JSONArray().put("p2").toString(), ask { deletePatients("BRAVO", it) }.getJSONObject("result").getJSONArray("deleted").toString())
        assertFalse(ask { fetchPatient("p2", it) }.getBoolean("ok"))
    }

    @Test
    fun notEnrolledServerDownAndNonJsonOperations() {
        // Text that is not JSON is refused before anything is queued.
        assertFalse(bridge.queueSyncOperation("not json"))
        bridge.setServerUrl(server.url())
        // Before enrolment, server calls fail with 401 in the error text, but edits are still
        // queued locally (pending is 1).
        assertTrue(ask { searchPatients("x", it) }.getString("error").contains("401"))
        bridge.queueSyncOperation(op("p3", 0, "Moe"))
        assertEquals(1, state().getInt("pending"))

        ask { enroll("UNIT-7", it) }
        // Enrolling is expected to flush the edit queued earlier without any further call.
        waitFor { state().getInt("pending") == 0 }
        // With the server stopped, the new edit stays pending and lastError is set; fetching the
        // patient fails as well.
        server.stop()
        bridge.queueSyncOperation(op("p3", 1, "Moe"))
        waitFor { !state().isNull("lastError") }
        assertEquals(1, state().getInt("pending"))
        assertFalse(ask { fetchPatient("p3", it) }.getBoolean("ok"))
    }
}
