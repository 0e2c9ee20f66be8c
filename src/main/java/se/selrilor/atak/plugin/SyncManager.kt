/*
 * Keeps the server URL, call sign, enrolment answer and a JSON array of pending operations in the
 * "selrilor-sync" SharedPreferences, so they survive restarts. start creates one daemon thread
 * that runs flushQueue at once, then again 30 s after each run ends. stop shuts the thread down;
 * until the next start, requests are dropped and queued operations wait. Page requests go through
 * request, on that same thread, and every HTTP call goes through call, which adds the bearer token
 * once enrolled and the call-sign header. The queue is always read and rewritten under this
 * object's lock.
 */
package se.selrilor.atak.plugin

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Client for the sync server. Settings, the enrolment and the queue of sync operations are kept
 * in SharedPreferences across restarts. One background thread sends the queue in order while
 * enrolled and runs the page's requests; each answer goes to the page under its reqId.
 */
class SyncManager(context: Context, private val identity: DeviceIdentity) {

    /** Called when the sync state changes. */
    @Volatile var onChanged: (() -> Unit)? = null

    /** Runs script in the page; set by WebAppHost. */
    @Volatile var postToJs: ((String) -> Unit)? = null

    private val preferences = context.getSharedPreferences("selrilor-sync", Context.MODE_PRIVATE)
    @Volatile private var executor: ScheduledExecutorService? = null
    /**
     * 0 means nothing has been sent since this object was created; syncStateJson shows it as null.
     */
    @Volatile private var lastSyncAt = 0L
    @Volatile private var lastError: String? = null

    fun start() {
        executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "fj-sync").apply { isDaemon = true }
        }.also { it.scheduleWithFixedDelay({ flushQueue() }, 0, RETRY_MS, TimeUnit.MILLISECONDS) }
    }

    fun stop() {
        executor?.shutdownNow()
        executor = null
    }

    /**
     * Without a saved URL, the build's default API URL is used.
     */
    fun getServerUrl(): String = preferences.getString(KEY_SERVER_URL, null) ?: BuildConfig.DEFAULT_API_URL

    fun setServerUrl(url: String) {
        preferences.edit().putString(KEY_SERVER_URL, url).apply()
        changed()
    }

    /** The Field Journal call sign of this device, null until one is set. */
    fun currentCallSign(): String? = preferences.getString(KEY_CALL_SIGN, null)

    fun setSyncCallSign(callSign: String) {
        preferences.edit().putString(KEY_CALL_SIGN, callSign).apply()
        changed()
    }

    /** Enrols this device under [unitCode]; the server's answer is kept for the later calls. */
    fun enroll(unitCode: String, reqId: String) = request(reqId) {
        // The answer must be a JSON object; anything else throws here, and request turns the throw
        // into an error answer for the page.
        val answer = call("POST", "enroll", JSONObject().put("unitCode", unitCode).put("device", identity.asJsonObject())) as JSONObject
        preferences.edit().putString(KEY_ENROLLMENT, answer.toString()).apply()
        // A token now exists, so queued operations are sent right away instead of at the next 30 s
        // run.
        executor?.execute { flushQueue() }
        changed()
        // The page gets a copy without the token; the stored answer keeps it for the Authorization
        // header.
        JSONObject(answer.toString()).apply { remove("token") }
    }

    /** False for text that is not a JSON object; otherwise the operation is queued. */
    fun queueSyncOperation(operationJson: String): Boolean {
        val operation = try {
            JSONObject(operationJson)
        } catch (e: JSONException) {
            return false
        }
        // Reading and rewriting under the lock keeps an append here and a removal in flushQueue
        // from overwriting each other.
        synchronized(this) { preferences.edit().putString(KEY_QUEUE, queue().put(operation).toString()).apply() }
        executor?.execute { flushQueue() }
        changed()
        return true
    }

    fun syncStateJson(): String = JSONObject()
        .put("serverUrl", getServerUrl())
        .put("enrolled", token() != null)
        .put("callSign", currentCallSign() ?: JSONObject.NULL)
        .put("pending", synchronized(this) { queue().length() })
        .put("lastSyncAt", if (lastSyncAt > 0) lastSyncAt else JSONObject.NULL)
        .put("lastError", lastError ?: JSONObject.NULL)
        .toString()

    fun searchPatients(query: String, reqId: String) = request(reqId) { call("GET", "patients?q=${enc(query)}") }

    fun fetchPatient(id: String, reqId: String) = request(reqId) { call("GET", "patients/${enc(id)}") }

    fun handovers(callSign: String, reqId: String) = request(reqId) { call("GET", "handovers?callSign=${enc(callSign)}") }

    fun handover(patientId: String, handoverId: String, bodyJson: String, reqId: String) = request(reqId) {
        call("POST", "patients/${enc(patientId)}/handovers/${enc(handoverId)}", JSONObject(bodyJson))
    }

    fun deletePatients(callSign: String, reqId: String) = request(reqId) { call("DELETE", "patients?callSign=${enc(callSign)}") }

    fun fetchConflicts(callSign: String, reqId: String) = request(reqId) { call("GET", "conflicts?callSign=${enc(callSign)}") }

    fun fetchRevisions(id: String, reqId: String) = request(reqId) { call("GET", "patients/${enc(id)}/revisions") }

    fun resolveConflict(bodyJson: String, reqId: String) = request(reqId) { call("POST", "conflicts/resolve", JSONObject(bodyJson)) }

    private fun queue(): JSONArray = JSONArray(preferences.getString(KEY_QUEUE, null) ?: "[]")

    /**
     * Enrolled means the stored answer has a non-empty "token" field; a missing or empty one gives
     * null.
     */
    private fun token(): String? = preferences.getString(KEY_ENROLLMENT, null)?.let { JSONObject(it).optString("token").ifEmpty { null } }

    /** Sends the queued operations in order; each is dropped once the server took it. */
    private fun flushQueue() {
        // Without a token nothing is sent and the queue waits.
        if (token() == null) return
        while (true) {
            // Only the head of the queue is sent, so operations reach the server in the order they
            // were queued; an empty queue ends the run.
            val operation = synchronized(this) { queue().optJSONObject(0) } ?: return
            try {
                call("POST", "operations", operation)
            } catch (e: Exception) {
                Log.w(TAG, "sync failed; the operation stays queued", e)
                lastError = e.message ?: e.toString()
                changed()
                // A failed send stops the run and keeps the operation at the head, so later
                // operations wait behind it until the next run or the next queue or enrol call.
                return
            }
            // The head is removed only after the server accepted it.
            synchronized(this) { preferences.edit().putString(KEY_QUEUE, queue().apply { remove(0) }.toString()).apply() }
            lastSyncAt = System.currentTimeMillis()
            lastError = null
            changed()
        }
    }

    /** Runs [block] on the sync thread and hands its answer, or its error, to the page. */
    private fun request(reqId: String, block: () -> Any) {
        executor?.execute {
            val answer = try {
                JSONObject().put("ok", true).put("result", block())
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("error", e.message ?: e.toString())
            }
            // Both arguments are quoted as JS string literals, so the page receives the answer as
            // a JSON string to parse, e.g. ("r1", "{\"ok\":true,\"result\":[]}").
            postToJs?.invoke(
                "window.__fjOnNativeResult && window.__fjOnNativeResult(" +
                    "${JSONObject.quote(reqId)}, ${JSONObject.quote(answer.toString())});")
        }
    }

    /** One JSON request to `<server URL>/api/v1/<path>`; the parsed answer, or IOException. */
    private fun call(method: String, path: String, body: JSONObject? = null): Any {
        val connection = (URL("${getServerUrl().trimEnd('/')}/api/v1/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000; readTimeout = 30_000; useCaches = false
            setRequestProperty("Accept", "application/json")
            token()?.let { setRequestProperty("Authorization", "Bearer $it") }
            // The call sign is URL-encoded, as in the query strings.
            currentCallSign()?.let { setRequestProperty("X-Call-Sign", enc(it)) }
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // A missing body stream gives empty text.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (status !in 200..299) {
                val reason = runCatching { JSONObject(text).getString("error") }.getOrNull()
                // A 409 with {"error":"stale"} becomes "HTTP 409: stale"; a body without that
                // field gives just "HTTP 409".
                throw IOException("HTTP $status${reason?.let { ": $it" } ?: ""}")
            }
            // The result is whatever JSON value the body holds: an object, an array or a
            // primitive.
            return JSONTokener(text).nextValue()
        } finally {
            connection.disconnect()
        }
    }

    private fun changed() = onChanged?.invoke()

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val TAG = "FjSync"
        // The delay counts from the end of one flush run to the start of the next.
        private const val RETRY_MS = 30_000L
        private const val KEY_SERVER_URL = "serverUrl"
        private const val KEY_CALL_SIGN = "callSign"
        private const val KEY_ENROLLMENT = "enrollment"
        private const val KEY_QUEUE = "queue"
    }
}
