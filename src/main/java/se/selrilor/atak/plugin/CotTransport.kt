/*
 * Moves patient cards between devices as CoT events of one custom type, with delivery
 * acknowledgements, resends and on-disk state. Outgoing envelopes are JSON, gzipped and
 * base64-packed into a detail child by buildEvent, then broadcast by dispatch; incoming events
 * arrive through a registered importer, go through parseAndValidate and are routed by their kind
 * to ack, presence or patient handling. Unacknowledged sends live in outbox until an ack removes
 * them or the deadline passes, received cards sit in pendingInbox until confirmImported, and
 * seenMsgIds deduplicates resends. Each of these maps is mirrored to a JSON file through FileStore
 * so a restart can resume. start must run before send, since the handler is created there.
 */
package se.selrilor.atak.plugin

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log

import com.atakmap.android.contact.Contacts
import com.atakmap.android.contact.IndividualContact
import com.atakmap.android.cot.CotMapComponent
import com.atakmap.android.cot.importer.CotEventTypeImporter
import com.atakmap.android.cot.importer.CotImporterManager
import com.atakmap.android.maps.MapView
import com.atakmap.android.util.ATAKConstants
import com.atakmap.android.util.NotificationUtil
import com.atakmap.comms.CommsMapComponent
import com.atakmap.coremap.cot.event.CotDetail
import com.atakmap.coremap.cot.event.CotEvent
import com.atakmap.coremap.cot.event.CotPoint
import com.atakmap.coremap.maps.time.CoordinatedTime

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Transport av patientkort över CoT.
 *   - Varje giltigt patientkort kvitteras av mottagaren.
 *   - Avsändaren skickar om kortet var 5:e sekund tills kvittens (eller 90 s).
 *   - Mottagaren persisterar kortet innan den kvitterar. Efter app-omstart
 *     återupptas oavslutade sändningar från outbox.json.
 *
 * Trådning: använder en egen HandlerThread.
 */
class CotTransport(private val mapView: MapView, private val store: FileStore) {

    /**
     * With a 5 000 ms interval and a 90 000 ms window a card is dispatched once and then
     * re-dispatched about every 5 s, so roughly 18 resends before a timeout; SEEN_CAP, INBOX_CAP
     * and STATUS_CAP bound the three maps that would otherwise grow with traffic.
     */
    companion object {
        const val EVENT_TYPE = "u-selrilor-patient"
        private const val TAG = "FjCotTransport"
        private const val MAX_PAYLOAD_CHARS = 8192
        private const val MAX_DETAIL_CHARS = 60000
        private const val RESEND_INTERVAL_MS = 5000L
        private const val RESEND_WINDOW_MS = 90000L
        private const val STALE_MINUTES = 5
        private const val SEEN_CAP = 2000
        private const val INBOX_CAP = 5000
        private const val STATUS_CAP = 500
        private const val SEEN_PERSIST_EVERY = 10
        private const val NOTIFICATION_ID = 42170
        private const val DETAIL_TAG = "__fj"
        private const val OUTBOX_FILE = "outbox.json"
        private const val INBOX_FILE = "inbox.json"
        private const val SEEN_FILE = "seen.json"
        private const val PROTOCOL_VERSION = 2
        private const val PRESENCE_INTERVAL_MS = 30_000L
        private val PSEUDO_CONTACT_UIDS = setOf("All Chat Rooms", "All Streaming")
    }

    /** Anropas när statusar, inkorg eller kända callSigns ändras. */
    @Volatile var onChanged: (() -> Unit)? = null

    /**
     * All resends, presence rounds, ack dispatches and loopback deliveries are posted to this
     * thread's handler; handler stays null until start, and send reports "failed" while it is
     * null.
     */
    private val handlerThread = HandlerThread("FjCotTransport")
    private var handler: Handler? = null
    private var importer: CotEventTypeImporter? = null
    /**
     * Appended to every event UID so two events built in the same millisecond still get distinct
     * UIDs.
     */
    private var seq = 0L

    // meddelandeMsgId -> awaiting ack
    private val outbox = ConcurrentHashMap<String, OutboxEntry>()
    // meddelandeMsgId -> mottagen patientkort-JSON (tills importen bekräftats)
    private val pendingInbox = LinkedHashMap<String, JSONObject>()
    // uid -> senast sedda Field Journal-callSign
    private val callSignByUid = ConcurrentHashMap<String, String>()
    // sedda msgId för mottagna patientkort; deduplicerar
    private val seenMsgIds = LinkedHashSet<String>()
    // (requestId -> "sending" | "delivered" | "timeout" | "failed")
    private val statuses = ConcurrentHashMap<String, String>()

    // Antal ändringar av seenMsgIds sedan senaste skrivning till disk.
    private var seenDirtyCount = 0

    /** Bara för egen-slinga: spegla utgående paket in i inkorgen. */
    @Volatile var loopback = false

    /** Ger callSign för den lokala Field Journal-identiteten. null -> inga
     *  presence-paket (ingen anonym broadcast). */
    @Volatile var callSignProvider: (() -> String?)? = null

    private val selfUid: String get() = MapView.getDeviceUid()

    /**
     * Falls back to the device UID when ATAK has no callsign or only a blank one.
     */
    private val selfCallsign: String
        get() = mapView.deviceCallsign?.takeIf { it.isNotBlank() } ?: selfUid

    /**
     * The order matters: the thread must run before its looper can back a Handler, and
     * loadPersistedState needs that handler because it posts resumed resends onto it.
     */
    fun start() {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        loadPersistedState()

        importer = object : CotEventTypeImporter(mapView, arrayOf(EVENT_TYPE)) {
            override fun importData(
                event: CotEvent,
                extras: Bundle,
            ): CommsMapComponent.ImportResult = handleIncoming(event)
        }.also { CotImporterManager.getInstance().registerImporter(it) }

        Log.i(
            TAG,
            "startad, importer registrerad för $EVENT_TYPE (uid=$selfUid, inkorg=${pendingInbox.size}, " +
                "outbox=${outbox.size})",
        )

        // The first presence round waits 3 s after start; schedulePresence then keeps itself going
        // every 30 s.
        handler?.postDelayed({ schedulePresence() }, 3_000)
    }

    /**
     * Unregistering first stops new incoming events before the dedupe set is flushed and the
     * thread is told to finish its queued work.
     */
    fun stop() {
        importer?.let { CotImporterManager.getInstance().unregisterImporter(it) }
        importer = null
        onChanged = null
        // Forces the write even if fewer than SEEN_PERSIST_EVERY changes have piled up, so the
        // last batch of seen msgIds is not lost.
        synchronized(this) { persistSeen(force = true) } // flush-dedupen
        handlerThread.quitSafely()
        Log.i(TAG, "stoppad")
    }

    /**
     * Seen ids and the inbox are restored under the object lock; a broken file only logs a warning
     * and leaves that collection as far as it was filled. Outbox entries are rebuilt into events
     * and resumed, while entries missing a field, past their deadline or whose envelope no longer
     * parses are dropped.
     */
    private fun loadPersistedState() {
        synchronized(this) {
            try {
                store.read(SEEN_FILE)?.let { text ->
                    val arr = JSONArray(text)
                    for (i in 0 until arr.length()) seenMsgIds.add(arr.getString(i))
                }
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte läsa seen.json", e)
            }
            try {
                store.read(INBOX_FILE)?.let { text ->
                    val arr = JSONArray(text)
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        val msgId = item.optString("msgId")
                        if (msgId.isNotEmpty()) pendingInbox[msgId] = item
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte läsa inbox.json", e)
            }
        }
        try {
            store.read(OUTBOX_FILE)?.let { text ->
                val arr = JSONArray(text)
                val now = System.currentTimeMillis()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val requestId = item.optString("requestId")
                    val msgId = item.optString("msgId")
                    val envelopeJson = item.optString("envelope")
                    val deadlineAt = item.optLong("deadlineAt")
                    if (requestId.isEmpty() || msgId.isEmpty() || envelopeJson.isEmpty()) continue
                    // A send made at T with deadline T+90 s and a restart at T+100 s lands here:
                    // its request is marked "timeout" without any resend.
                    if (now > deadlineAt) { statuses[requestId] = "timeout"; continue }
                    val event = try {
                        buildEvent(JSONObject(envelopeJson))
                    } catch (_: JSONException) { null }
                    if (event == null) continue
                    statuses[requestId] = "sending"
                    val entry = OutboxEntry(requestId, msgId, envelopeJson, deadlineAt, event)
                    outbox[msgId] = entry
                    // Each resumed entry gets an immediate dispatch and then a new resend chain,
                    // posted so it runs on the handler thread.
                    handler?.post { dispatch(event); scheduleResend(msgId) }
                    Log.i(TAG, "återupptog omsändning av $msgId (req=$requestId)")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte läsa outbox.json", e)
        }
        // Rewrites outbox.json with only the entries that survived, removing expired or
        // unparseable ones from disk.
        persistOutbox()
    }

    /**
     * Returns store.write's result, which handlePatient and injectReceivedCard use to decide
     * whether a card really counts as stored.
     */
    private fun persistInbox(): Boolean = synchronized(this) {
        val arr = JSONArray().apply { pendingInbox.values.forEach { put(it) } }
        store.write(INBOX_FILE, arr.toString())
    }

    @Synchronized
    private fun persistOutbox() {
        val arr = JSONArray()
        for (e in outbox.values) {
            arr.put(JSONObject()
                .put("requestId", e.requestId)
                .put("msgId", e.msgId)
                .put("envelope", e.envelopeJson)
                .put("deadlineAt", e.deadlineAt))
        }
        store.write(OUTBOX_FILE, arr.toString())
    }

    // Flush-dedupen en gång per N nya msgId istället för på varje paket.
    private fun persistSeen(force: Boolean) {
        // The counter rises even on forced calls; unforced, the 10th call since the last write
        // reaches SEEN_PERSIST_EVERY, writes the whole set and resets to 0, so up to 9 new ids can
        // exist only in memory.
        seenDirtyCount++
        if (!force && seenDirtyCount < SEEN_PERSIST_EVERY) return
        seenDirtyCount = 0
        val arr = JSONArray()
        for (id in seenMsgIds) arr.put(id)
        store.write(SEEN_FILE, arr.toString())
    }

    /**
     * "callsign" is always the ATAK callsign, while "callSign" is added only when a Field Journal
     * identity is present; receivers key on the latter.
     */
    private fun senderJson() = JSONObject()
        .put("uid", selfUid)
        .put("callsign", selfCallsign)
        .also { json -> callSignProvider?.invoke()?.let { json.put("callSign", it) } }

    /**
     * Presence: liten broadcast ENBART om det finns ett inloggat Field Journal-
     * callSign. Lågfrekvent (30 s).
     */
    private fun broadcastPresence() {
        callSignProvider?.invoke() ?: return // ingen identitet -> annonsera ingenting
        // Presence is broadcast to "all", is never stored in the outbox and expects no ack; its
        // only effect on receivers is noteCallSign.
        val env = JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("kind", "presence")
            .put("msgId", UUID.randomUUID().toString())
            .put("audience", "all")
            .put("from", senderJson())
            .put("ts", System.currentTimeMillis())
        val event = buildEvent(env) ?: return
        dispatch(event)
    }

    /**
     * Reschedules itself even when broadcastPresence returned early, so a callSign that appears
     * later is announced on the next round.
     */
    private fun schedulePresence() {
        broadcastPresence()
        handler?.postDelayed({ schedulePresence() }, PRESENCE_INTERVAL_MS)
    }

    /** Vid identitetsbyte: annonsera nytt callSign utan att vänta 30 s på rundan. */
    fun refreshCallSign() {
        // Posted onto the handler thread; before start the handler is null and nothing is sent.
        handler?.post { broadcastPresence() }
    }

    // ---- Utgående ---------------------------------------------------------------

    /** Skicka ett patientkort med given req-id till en adresserad uid. */
    fun send(requestId: String, payload: String, audienceUid: String) {
        // Captured once so the later post uses the same handler that was checked for null.
        val handler = this.handler
        if (handler == null) { setStatus(requestId, "failed"); return }
        // Rejects empty or oversized payloads (over 8192 chars) and empty or overlong audiences
        // before any msgId is made, marking the request "failed".
        if (payload.length > MAX_PAYLOAD_CHARS || payload.isEmpty() || audienceUid.isEmpty() || audienceUid.length > 128) {
            Log.w(TAG, "send avvisad: payload=${payload.length} tecken")
            setStatus(requestId, "failed"); return
        }

        val msgId = UUID.randomUUID().toString()
        val env = JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("kind", "patient")
            .put("msgId", msgId)
            .put("audience", audienceUid)
            .put("from", senderJson())
            .put("payload", payload)
            .put("ts", System.currentTimeMillis())

        // buildEvent returns null when the gzipped, base64 envelope exceeds 60 000 chars, so a
        // payload can pass the length check above and still fail here.
        val event = buildEvent(env)
        if (event == null || !event.isValid) {
            Log.w(TAG, "send: ogiltigt event (för stort kuvert?)")
            setStatus(requestId, "failed"); return
        }

        setStatus(requestId, "sending")
        val envelope = env.toString()
        // The deadline is fixed at send time: a card sent at T=0 gets deadlineAt = T+90 000 ms.
        val entry = OutboxEntry(requestId, msgId, envelope, System.currentTimeMillis() + RESEND_WINDOW_MS, event)
        outbox[msgId] = entry
        // The outbox is written before the first dispatch, so a crash right after sending still
        // leaves the entry for loadPersistedState to resume.
        handler.post {
            persistOutbox()
            dispatch(event)
            scheduleResend(msgId)
        }
        Log.i(TAG, "patientkort $msgId → $audienceUid (req=$requestId)")
    }

    /**
     * Each run schedules the next, forming a chain per msgId; the chain ends once handleAck has
     * removed the entry or the deadline check fires.
     */
    private fun scheduleResend(msgId: String) {
        handler?.postDelayed({
            val entry = outbox[msgId] ?: return@postDelayed // redan kvitterad
            // With deadlineAt at T+90 000 the run near T+90 000 still resends, and the first run
            // past it removes the entry, persists and reports "timeout".
            if (System.currentTimeMillis() > entry.deadlineAt) {
                outbox.remove(msgId)
                persistOutbox()
                setStatus(entry.requestId, "timeout")
                Log.w(TAG, "ingen kvittens för $msgId inom fönstret")
                return@postDelayed
            }
            // The same CotEvent object, with its original UID and timestamps, is sent again each
            // time.
            dispatch(entry.event)          // återutsänd
            scheduleResend(msgId)
        }, RESEND_INTERVAL_MS)
    }

    /**
     * Broadcasts through ATAK's external dispatcher; a failure is only logged, and the resend
     * chain retries later.
     */
    private fun dispatch(event: CotEvent) {
        if (!event.isValid) { Log.w(TAG, "dispatch hoppad: ogiltigt event"); return }
        try {
            CotMapComponent.getExternalDispatcher().dispatchToBroadcast(event)
        } catch (e: Exception) {
            Log.e(TAG, "dispatchToBroadcast misslyckades", e)
        }
        if (loopback) {
            // In loopback mode the event is fed back into handleIncoming as if received, letting a
            // single device act as sender and receiver.
            handler?.post { handleIncoming(event) }
        }
    }

    // ---- Inkommande -------------------------------------------------------------

    private fun handleIncoming(event: CotEvent): CommsMapComponent.ImportResult {
        // Returns SUCCESS in every path, including events that are skipped or fail validation.
        val uid = event.uid ?: return CommsMapComponent.ImportResult.SUCCESS
        // Hoppa över vårt eget uid (dämpar ATAK:s eko) — förutom i loopback-läge.
        if (!loopback && uid.startsWith(selfUid)) return CommsMapComponent.ImportResult.SUCCESS

        val env = parseAndValidate(event) ?: return CommsMapComponent.ImportResult.SUCCESS
        noteCallSign(env)
        when (env.optString("kind")) {
            "ack" -> handleAck(env)
            "presence" -> { /* presencen noterad via from-fälten ovan */ }
            "patient" -> handlePatient(env)
            else -> { }
        }
        return CommsMapComponent.ImportResult.SUCCESS
    }

    /** Notera det Field Journal-callSign som ett kort, presencesignal eller ACK uppvisar för avsändarens uid. */
    private fun noteCallSign(env: JSONObject) {
        val from = env.optJSONObject("from") ?: return
        val uid = from.optString("uid")
        val cs = from.optString("callSign").takeIf { it.isNotBlank() && it.length <= 64 } ?: return
        if (uid.isEmpty() || uid == selfUid) return
        // ConcurrentHashMap.put returns the previous value, so listeners are told only when a uid
        // is new or its callSign changed.
        if (callSignByUid.put(uid, cs) != cs) {
            Log.i(TAG, "Field Journal-call sign '$cs' ← $uid")
            onChanged?.invoke()
        }
    }

    private fun handleAck(env: JSONObject) {
        val ackFor = env.optString("ackFor")
        // remove returns null for unknown, already acknowledged or timed-out msgIds, so duplicate
        // acks do nothing.
        val entry = outbox.remove(ackFor) ?: return // redan kvitterad eller tidsavbruten
        // Publicera status först sedan outboxen persisterats.
        persistOutbox()
        setStatus(entry.requestId, "delivered")
        Log.i(TAG, "kvittens mottagen för $ackFor")
        onChanged?.invoke()
    }

    private fun handlePatient(env: JSONObject) {
        val audience = env.optString("audience")
        // Only cards addressed to this device's UID or to "all" are stored or acknowledged.
        if (audience != selfUid && audience != "all") return // inte till mig → hoppa över

        val msgId = env.optString("msgId")
        val from = env.optJSONObject("from") ?: return
        val fromUid = from.optString("uid")
        // A card without a usable callSign is dropped here without an ack.
        val fromCallSign = from.optString("callSign").takeIf { it.isNotBlank() && it.length <= 64 } ?: return

        // Deduplicera omsändningar: ett kort läggs bara in en gång, men ACK skickas alltid.
        var isNew = false
        // A msgId already present means a resend: it is neither stored nor notified again. At 2
        // 001 entries the first-inserted id is evicted, so a very late resend of that card would
        // count as new.
        synchronized(this) {
            if (!seenMsgIds.contains(msgId)) {
                isNew = true
                seenMsgIds.add(msgId)
                while (seenMsgIds.size > SEEN_CAP) seenMsgIds.remove(seenMsgIds.first())
                persistSeen(force = false)
            }
        }

        if (isNew) {
            // Persistera FÖRE kvitten: krasch omedelbart efter ACK får inte tappa kortet.
            val receivedAt = System.currentTimeMillis()
            val rawTs = env.optLong("ts", receivedAt)
            // A sender clock far ahead is clamped: a ts 3 days in the future is stored as
            // receivedAt plus 24 h; a missing ts becomes receivedAt.
            val cappedTs = rawTs.coerceAtMost(receivedAt + 24L * 60 * 60 * 1000)

            val item = JSONObject()
                .put("msgId", msgId)
                .put("fromUid", fromUid)
                .put("fromCallSign", fromCallSign)
                .put("payload", env.optString("payload"))
                .put("ts", cappedTs)
            synchronized(this) {
                pendingInbox[msgId] = item
                // When the inbox exceeds 5 000 cards, the earliest-inserted unconfirmed cards are
                // dropped.
                while (pendingInbox.size > INBOX_CAP) pendingInbox.remove(pendingInbox.keys.first())
            }
            if (!persistInbox()) {
                // Unstored, the card is neither kept nor acknowledged, so a resend can store it.
                synchronized(this) { pendingInbox.remove(msgId); seenMsgIds.remove(msgId) }
                return
            }
            Log.i(TAG, "patientkort mottaget och persisterat: $msgId från $fromUid")

            try {
                val text = "Patientkort mottaget från $fromCallSign"
                NotificationUtil.getInstance().postNotification(
                    NOTIFICATION_ID,
                    ATAKConstants.getIconId(),
                    "Field Journal",
                    text,
                    text,
                )
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte posta notis", e)
            }
        }

        // Kvittera ÄVEN en redan sedd sändning: avsändaren kanske missade första ACK:en.
        sendAck(fromUid, msgId)
        // Listeners are notified only for a newly stored card, not for a repeated ack.
        if (isNew) onChanged?.invoke()
    }

    /**
     * An ack is addressed to the card's sender UID; an empty sender UID gets none.
     */
    private fun sendAck(toUid: String, ackForMsgId: String) {
        if (toUid.isEmpty()) return
        val env = JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("kind", "ack")
            .put("msgId", UUID.randomUUID().toString())
            .put("ackFor", ackForMsgId)
            .put("audience", toUid) // adresserad till avsändaren
            .put("from", senderJson())
            .put("ts", System.currentTimeMillis())
        val event = buildEvent(env) ?: return
        handler?.post { dispatch(event) }
    }

    // ---- Event-byggande/parsning ---------------------------------------------------

    private fun buildEvent(envelope: JSONObject): CotEvent? {
        // Komprimera kuvertet (gzip) och base64-packa det inuti <detail>.
        val json = envelope.toString()
        // Gzip then base64 without line breaks keeps the envelope a single text node inside the
        // detail.
        val packed = try {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(json.toByteArray(Charsets.UTF_8)) }
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "gzip misslyckades", e)
            return null
        }
        if (packed.length > MAX_DETAIL_CHARS) {
            Log.w(TAG, "kuvert för stort: ${packed.length} tecken")
            return null
        }

        val detail = CotDetail("detail")
        val envelopeDetail = CotDetail(DETAIL_TAG)
        envelopeDetail.setAttribute("enc", "gz64")
        envelopeDetail.setInnerText(packed)
        detail.addChild(envelopeDetail)

        val now = CoordinatedTime()
        val event = CotEvent()
        event.setVersion("2.0")
        event.setType(EVENT_TYPE)
        // The "<selfUid>.fj.<millis>.<seq>" form is what handleIncoming's prefix check depends on
        // to spot this device's own events.
        event.setUID("$selfUid.fj.${System.currentTimeMillis()}.${seq++}")
        event.setHow("m-g")
        event.setTime(now)
        event.setStart(now)
        // Each event goes stale 5 minutes after it is built.
        event.setStale(now.addMinutes(STALE_MINUTES))
        event.setPoint(selfPoint())
        event.setDetail(detail)
        return event
    }

    /**
     * Uses the self marker's position when it is valid; otherwise, or on any exception,
     * CotPoint.ZERO.
     */
    private fun selfPoint(): CotPoint {
        return try {
            val p = mapView.selfMarker?.point
            if (p != null && p.isValid) CotPoint(p) else CotPoint.ZERO
        } catch (e: Exception) {
            CotPoint.ZERO
        }
    }

    /** Returnerar kuvertet om giltigt, annars null. Läser EN <__fj>-nyckel. */
    private fun parseAndValidate(event: CotEvent): JSONObject? {
        val detail = event.detail
        // Looks for the direct child first and falls back to findDetail if the detail has no such
        // child.
        val envelopeDetail = detail?.getChild(DETAIL_TAG) ?: event.findDetail(DETAIL_TAG)
        if (envelopeDetail == null) { Log.w(TAG, "detail $DETAIL_TAG saknas"); return null }
        val packed = envelopeDetail.innerText ?: return null
        // Checked before decoding, with the same 60 000-char limit that buildEvent applies.
        if (packed.length > MAX_DETAIL_CHARS) return null

        val raw = try {
            Base64.decode(packed, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "trasig base64")
            return null
        }
        // Packa upp om det är komprimerat; okomprimerade (b64) kuvert tas också emot.
        val json = if ((envelopeDetail.getAttribute("enc") ?: "gz64") == "gz64") {
            try {
                GZIPInputStream(ByteArrayInputStream(raw)).use { gz ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var total = 0
                    while (true) {
                        val n = gz.read(buf)
                        if (n < 0) break
                        total += n
                        // Decompression stops at 240 000 bytes of output, returning null so an
                        // oversized stream is rejected and never fully buffered.
                        if (total > 240_000) return null // zip-bomb, tak ~4×
                        out.write(buf, 0, n)
                    }
                    out.toString("UTF-8")
                }
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte packa upp kuvert")
                return null
            }
        } else if ((envelopeDetail.getAttribute("enc") ?: "b64") == "b64") {
            String(raw, Charsets.UTF_8)
        } else {
            return null
        }

        val env = try {
            JSONObject(json)
        } catch (e: JSONException) {
            Log.w(TAG, "kuvertet är inte JSON")
            return null
        }

        // Envelopes of any other protocol version, including those with no "v", are ignored.
        if (env.optInt("v") != PROTOCOL_VERSION) return null
        val kind = env.optString("kind")
        if (kind != "patient" && kind != "ack" && kind != "presence") return null

        val msgId = env.optString("msgId")
        if (msgId.isEmpty() || msgId.length > 64) return null
        // msgId may hold only letters, digits, '-', '_' and '.', up to 64 chars.
        if (!msgId.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }) return null
        if (env.optString("audience").length > 128) return null
        // callSign: ett icke-tomt namn på högst 64 tecken.

        val from = env.optJSONObject("from") ?: return null
        if (from.optString("uid").isEmpty() || from.optString("uid").length > 128) return null
        val callSign = from.optString("callSign")
        // Cards and presence need from.callSign, so cards from a sender whose callSignProvider
        // returns null fail validation here. An ACK may lack it: such a receiver still stores cards.
        if (callSign.length > 64 || (callSign.isBlank() && kind != "ack")) return null

        // Patient payloads get the same 1–8192 char bound that send enforces.
        if (kind == "patient") {
            val payload = env.optString("payload")
            if (payload.isEmpty() || payload.length > MAX_PAYLOAD_CHARS) return null
        }
        if (kind == "ack") {
            // ackFor: 1–64 tecken.
            val ackFor = env.optString("ackFor")
            // An ackFor of 1 to 64 chars is accepted; whether it matches an outbox entry is
            // decided later in handleAck.
            if (ackFor.length !in 1..64) return null
        }
        return env
    }

    // ---- JS-bryggans metoder ----------------------------------------------------

    fun selfInfoJson(): String = JSONObject()
        .put("uid", selfUid)
        .put("callsign", selfCallsign)
        .put("callSign", callSignProvider?.invoke() ?: JSONObject.NULL)
        .put("loopback", loopback)
        .put("storeRoot", store.root.absolutePath)
        .toString()

    /**
     * Lists individual ATAK contacts, adding the Field Journal callSign last seen from each uid
     * via presence, acks or cards; a failure reading contacts yields whatever was collected so
     * far.
     */
    fun contactsJson(): String {
        val arr = JSONArray()
        try {
            val all = Contacts.getInstance().allContacts
            for (c in all) {
                if (c !is IndividualContact) continue
                val uid = c.uid ?: continue
                // This device and the group pseudo-contacts are left out, so they cannot be picked
                // as an audience.
                if (uid == selfUid || PSEUDO_CONTACT_UIDS.contains(uid)) continue
                val contact = JSONObject()
                    .put("uid", uid)
                    .put("atakCallsign", c.name ?: uid)
                callSignByUid[uid]?.let { callSign -> contact.put("callSign", callSign) }
                arr.put(contact)
            }
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte läsa kontaktlistan", e)
        }
        // Egen enhet: visas bara i egen-slingans testläge.
        if (loopback) {
            arr.put(
                JSONObject()
                    .put("uid", selfUid)
                    .put("atakCallsign", "$selfCallsign (denna enhet)")
                    .put("callSign", callSignProvider?.invoke() ?: JSONObject.NULL),
            )
        }
        return arr.toString()
    }

    /**
     * Copies every pending card without removing any; cards leave the inbox only through
     * confirmImported.
     */
    fun takeInboxJson(): String = JSONArray().apply {
        synchronized(this@CotTransport) { pendingInbox.values.forEach { put(it) } }
    }.toString()

    /**
     * Lägger in ett patientkort som tagits emot via WiFi Direct i inkorgen,
     * med prefixet "wd-" i msgId.
     */
    fun injectReceivedCard(payload: String, fromCallSign: String): Boolean {
        // Cards arriving outside CoT skip parseAndValidate and use WifiDirectProbe's own size
        // limit; the "wd-" msgId keeps them apart from CoT msgIds.
        if (payload.isEmpty() || payload.length > WifiDirectProbe.MAX_CARD_CHARS) return false
        val msgId = "wd-${UUID.randomUUID()}"
        val item = JSONObject()
            .put("msgId", msgId)
            .put("fromUid", "wifidirect")
            .put("fromCallSign", fromCallSign)
            .put("payload", payload)
            .put("ts", System.currentTimeMillis())
        synchronized(this) {
            // Unlike handlePatient, a full inbox rejects the new card instead of evicting the
            // oldest one.
            if (pendingInbox.size >= INBOX_CAP) return false
            pendingInbox[msgId] = item
            if (!persistInbox()) {
                pendingInbox.remove(msgId)
                return false
            }
        }
        Log.i(TAG, "patientkort mottaget via WiFi Direct från $fromCallSign")
        try {
            val text = "Patientkort mottaget (WiFi Direct) från $fromCallSign"
            NotificationUtil.getInstance().postNotification(
                NOTIFICATION_ID,
                ATAKConstants.getIconId(),
                "Field Journal",
                text,
                text,
            )
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte posta notis", e)
        }
        onChanged?.invoke()
        return true
    }

    /**
     * Removing the card and rewriting inbox.json keeps it from reappearing after a restart; an
     * unknown msgId returns false and writes nothing.
     */
    fun confirmImported(msgId: String): Boolean {
        val removed = synchronized(this) { pendingInbox.remove(msgId) != null }
        if (removed) {
            persistInbox()                 // så att kortet inte återkommer vid omstart
            Log.i(TAG, "import bekräftad: $msgId")
        }
        return removed
    }

    /**
     * Snapshot of all known request statuses for the JS bridge.
     */
    fun statusesJson(): String {
        val arr = JSONArray()
        for ((req, st) in statuses) arr.put(JSONObject().put("requestId", req).put("status", st))
        return arr.toString()
    }

    /**
     * Every status change, including "sending", notifies the listeners.
     */
    private fun setStatus(requestId: String, status: String) {
        statuses[requestId] = status
        if (statuses.size > STATUS_CAP) {
            // Enkel avgränsning av antalet statusar
            val iterator = statuses.keys.iterator()
            // Trims entries in the map's iteration order until the size is back to 500;
            // ConcurrentHashMap has no insertion order, so the entries removed need not be the
            // oldest.
            while (statuses.size > STATUS_CAP && iterator.hasNext()) { iterator.next(); iterator.remove() }
        }
        onChanged?.invoke()
    }

    /**
     * Keeps the envelope string for persisting the outbox and the built event for resends, so
     * every resend reuses one CotEvent.
     */
    private class OutboxEntry(
        val requestId: String,
        val msgId: String,
        val envelopeJson: String,
        val deadlineAt: Long,
        val event: CotEvent,
    )
}
