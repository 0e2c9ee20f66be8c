// Replacement for the sync server, which can't be had here: a small working server on the JDK's
// com.sun.net.httpserver, for the plug-in's SyncManager and WebAppUpdates under /api/v1/.
// It enrols devices for the unit codes it was started with, each enrolment with its own token
// that the other requests carry; it keeps patients with every revision, applies queued
// operations (an operation on an older revision becomes a conflict for its call sign), resolves
// conflicts, searches, hands patients over and deletes a call sign's patients. It serves web-app
// releases (manifest and <release> files) from the folder it is given, 404 when there is none.
// Run: main(--port N --unit CODE [--unit CODE ...] [--releases DIR]); tests: start() and stop().
package se.selrilor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SyncServerStub(port: Int, private val unitCodes: Set<String>, private val releases: File?) {

    private class HttpError(val status: Int, message: String) : RuntimeException(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        .apply { createContext("/api/v1/", ::handle) }

    private val enrolments = HashMap<String, JSONObject>()
    // patient id -> its revisions, oldest first; each {revision, callSign, record}
    private val patients = LinkedHashMap<String, MutableList<JSONObject>>()
    private val owners = HashMap<String, String?>()
    private val conflicts = ArrayList<JSONObject>()
    private val handovers = LinkedHashMap<String, JSONObject>()

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** The URL to set as the plug-in's server URL. */
    fun url() = "http://127.0.0.1:${server.address.port}"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/api/v1/")
        if (path.startsWith("webappupdates/")) return release(exchange, path.removePrefix("webappupdates/"))
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        var status = 200
        val answer: Any = try {
            synchronized(this) {
                when {
                    exchange.requestMethod == "POST" && path == "enroll" -> enroll(JSONObject(body))
                    !enrolments.containsKey(bearer(exchange)) -> throw HttpError(401, "not enrolled")
                    else -> route(exchange.requestMethod, path.split("/").map(::decode), query(exchange), callSign(exchange), body)
                }
            }
        } catch (error: HttpError) {
            status = error.status
            JSONObject().put("error", error.message)
        } catch (error: JSONException) {
            status = 400
            JSONObject().put("error", error.message)
        }
        send(exchange, status, answer.toString().toByteArray())
    }

    private fun route(method: String, parts: List<String>, query: Map<String, String>, callSign: String?, body: String): Any =
        when ("$method ${parts.first()}/${parts.size}") {
            "POST operations/1" -> apply(JSONObject(body), callSign)
            "GET patients/1" -> search(query["q"] ?: "")
            "DELETE patients/1" -> deletePatients(query["callSign"])
            "GET patients/2" -> current(parts[1])
            "GET patients/3" -> if (parts[2] == "revisions") revisions(parts[1]) else null
            "POST patients/4" -> if (parts[2] == "handovers") handover(parts[1], parts[3], JSONObject(body)) else null
            "GET handovers/1" -> handoversFor(query["callSign"])
            "GET conflicts/1" -> conflictsFor(query["callSign"])
            "POST conflicts/2" -> if (parts[1] == "resolve") resolve(JSONObject(body), callSign) else null
            else -> null
        } ?: throw HttpError(404, "no such request")

    private fun enroll(request: JSONObject): JSONObject {
        val unitCode = request.optString("unitCode")
        if (unitCode !in unitCodes) throw HttpError(403, "unknown unit code")
        val token = UUID.randomUUID().toString()
        return JSONObject()
            .put("token", token)
            .put("unitCode", unitCode)
            .put("deviceId", request.getJSONObject("device").getString("deviceId"))
            .also { enrolments[token] = it }
    }

    /** An operation {patientId, baseRevision, record}: a new revision, or a conflict when based on an older one. */
    private fun apply(operation: JSONObject, callSign: String?): JSONObject {
        val id = operation.getString("patientId")
        val current = patients[id]?.size ?: 0
        val base = operation.optInt("baseRevision", 0)
        if (base < current) {
            conflicts.add(JSONObject()
                .put("patientId", id)
                .put("callSign", callSign)
                .put("baseRevision", base)
                .put("currentRevision", current)
                .put("record", operation.getJSONObject("record")))
            return JSONObject().put("status", "conflict")
        }
        return JSONObject().put("status", "applied").put("revision", write(id, operation.getJSONObject("record"), callSign))
    }

    private fun write(id: String, record: JSONObject, callSign: String?): Int {
        val list = patients.getOrPut(id) { ArrayList() }
        list.add(JSONObject().put("revision", list.size + 1).put("callSign", callSign).put("record", record))
        owners[id] = callSign
        return list.size
    }

    private fun current(id: String): JSONObject {
        val last = patients[id]?.last() ?: throw HttpError(404, "no such patient")
        return JSONObject()
            .put("id", id)
            .put("revision", last.getInt("revision"))
            .put("owner", owners[id])
            .put("record", last.getJSONObject("record"))
    }

    private fun search(text: String) = JSONArray(
        patients.keys.map(::current).filter { it.getJSONObject("record").toString().contains(text, ignoreCase = true) })

    private fun revisions(id: String) = current(id).let { JSONArray(patients[id]) }

    private fun deletePatients(callSign: String?): JSONObject {
        val ids = owners.filterValues { it != null && it == callSign }.keys.toList()
        ids.forEach { patients.remove(it); owners.remove(it) }
        return JSONObject().put("deleted", JSONArray(ids))
    }

    /** Gives the patient to the call sign named in the body's "to"; the same handoverId twice counts once. */
    private fun handover(patientId: String, handoverId: String, body: JSONObject): JSONObject {
        current(patientId)
        handovers[handoverId]?.let { return it }
        val to = body.getString("to")
        owners[patientId] = to
        return JSONObject()
            .put("handoverId", handoverId)
            .put("patientId", patientId)
            .put("to", to)
            .put("body", body)
            .also { handovers[handoverId] = it }
    }

    private fun handoversFor(callSign: String?) = JSONArray(handovers.values.filter { it.getString("to") == callSign })

    private fun conflictsFor(callSign: String?) = JSONArray(conflicts.filter { it.optString("callSign") == callSign })

    /** Writes the chosen record {patientId, record} as a new revision and clears the patient's conflicts. */
    private fun resolve(body: JSONObject, callSign: String?): JSONObject {
        val id = body.getString("patientId")
        val revision = write(id, body.getJSONObject("record"), callSign)
        conflicts.removeAll { it.getString("patientId") == id }
        return JSONObject().put("patientId", id).put("revision", revision)
    }

    private fun release(exchange: HttpExchange, name: String) {
        val file = releases?.takeIf { name.matches(Regex("manifest|[0-9]+")) }?.let { File(it, name) }
        if (file == null || !file.isFile) send(exchange, 404, ByteArray(0)) else send(exchange, 200, file.readBytes())
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun bearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""

    private fun callSign(exchange: HttpExchange) = exchange.requestHeaders.getFirst("X-Call-Sign")?.let(::decode)

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery?.split("&")?.mapNotNull { pair ->
            pair.split("=", limit = 2).takeIf { it.size == 2 }?.let { decode(it[0]) to decode(it[1]) }
        }?.toMap() ?: emptyMap()

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).filter { it.size == 2 }
            val port = options.lastOrNull { it[0] == "--port" }?.get(1)?.toInt() ?: 8080
            val units = options.filter { it[0] == "--unit" }.map { it[1] }.toSet()
            val releases = options.lastOrNull { it[0] == "--releases" }?.let { File(it[1]) }
            val stub = SyncServerStub(port, units, releases)
            stub.start()
            println("sync server on ${stub.url()} for units $units")
        }
    }
}
