/*
 * Tests CotTransport between two devices in one process. Device A is the full plug-in in a
 * PluginHost, reached through its page bridge. Device B is a bare CotTransport with its own
 * MapView and a temporary FileStore. Nothing is routed between them: events a device sends end up
 * in ATAK's external dispatcher list (broadcast). The tests find them there with awaitBroadcast
 * and hand them to the other device's importer with deliver, which makes the receiving map current
 * first. envelope unpacks the JSON the transport carries inside an event.
 */
package se.selrilor.atak.plugin

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.atakmap.android.contact.Contact
import com.atakmap.android.contact.Contacts
import com.atakmap.android.contact.IndividualContact
import com.atakmap.android.maps.MapView
import com.atakmap.coremap.cot.event.CotDetail
import com.atakmap.coremap.cot.event.CotEvent
import com.atakmap.coremap.cot.event.CotPoint
import com.atakmap.coremap.maps.time.CoordinatedTime
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CotTransportTest {
    private lateinit var host: PluginHost
    private lateinit var bridge: NativeBridge
    private lateinit var bravoMap: MapView
    private lateinit var bravo: CotTransport
    /**
     * Read by B's callSignProvider, so a test changes B's call sign by setting this and calling
     * bravo.refreshCallSign.
     */
    private var bravoCallSign: String? = null

    @Before
    fun start() {
        host = PluginHost()
        host.startAndShow()
        bridge = host.bridge()
        bravoMap = MapView(host.activity, "ANDROID-B", "BRAVO-1", null)
        bravo = CotTransport(bravoMap, FileStore(Files.createTempDirectory("bravo").toFile()))
        bravo.callSignProvider = { bravoCallSign }
        bravo.start()
        // A's map is made current again after B's transport starts, since the helpers expect A to
        // be current.
        host.mapView.makeCurrent()
        // Contacts and the dispatcher list are shared singletons, so leftovers from an earlier
        // test are cleared.
        Contacts.getInstance().allContacts.clear()
        broadcast.clear()
    }

    @After
    fun stop() {
        bravo.stop()
        host.plugin.onStop()
    }

    /** Waits for an envelope of [kind] broadcast by device [uid]. */
    private fun awaitBroadcast(kind: String, uid: String = "ANDROID-A"): CotEvent {
        var found: CotEvent? = null
        // Polls the main looper for about ten seconds, matching both kind and sender uid.
        waitFor {
            found = broadcast.firstOrNull { envelope(it).let { e -> e.optString("kind") == kind && e.getJSONObject("from").getString("uid") == uid } }
            found != null
        }
        // The match is removed so a later call waits for a new broadcast; the two
        // awaitBroadcast("ack") calls below count two separate ACKs this way.
        broadcast.remove(found)
        return found!!
    }

    /** Hands [event] to the importer of device [to], that device current. */
    private fun deliver(event: CotEvent, to: MapView) {
        to.makeCurrent()
        // Exactly one importer must belong to the target map, or single throws.
        importers().single { it.mapView === to }.importData(event, Bundle())
    }

    /** Gives device A its call sign and waits for the presence it announces, built while A is current. */
    private fun callSignAlpha(): CotEvent {
        bridge.setSyncCallSign("ALPHA")
        return awaitBroadcast("presence")
    }

    /** Lets the transports' own threads finish what is due, e.g. scheduling a resend after a dispatch. */
    private fun idleTransports() = ShadowLooper.getAllLoopers().filter { it.thread.name == "FjCotTransport" }.forEach {
        try { shadowOf(it).idle() } catch (_: IllegalStateException) { } // a stopped transport's looper has quit
    }

    /**
     * The send statuses come from the bridge as a JSON array; exactly one entry must carry this
     * requestId.
     */
    private fun status(requestId: String) =
        JSONArray(bridge.getSendStatuses()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getString("requestId") == requestId }.getString("status")

    @Test
    fun selfInfoAndContactsWithTheirCallSigns() {
        callSignAlpha()
        Contacts.getInstance().addContact(IndividualContact("ANDROID-B", "BRAVO-1"))
        Contacts.getInstance().addContact(IndividualContact("ANDROID-A", "ALPHA-1"))
        Contacts.getInstance().addContact(IndividualContact("All Chat Rooms", "All Chat Rooms"))
        Contacts.getInstance().addContact(Contact("group", "Group"))
        // "callsign" is ATAK's own callsign, "callSign" is the one set through the bridge.
        val self = JSONObject(bridge.getSelfInfo())
        assertEquals("ANDROID-A", self.getString("uid"))
        assertEquals("ALPHA-1", self.getString("callsign"))
        assertEquals("ALPHA", self.getString("callSign"))
        assertFalse(self.getBoolean("loopback"))
        assertTrue(self.getString("storeRoot").startsWith(host.activity.filesDir.path))

        bravoCallSign = "BRAVO"
        bravoMap.makeCurrent()
        bravo.refreshCallSign()
        deliver(awaitBroadcast("presence", "ANDROID-B"), host.mapView)
        // Of the four contacts added, only B is listed, with both its ATAK callsign and the call
        // sign from its delivered presence.
        val contacts = JSONArray(bridge.getContacts())
        assertEquals(1, contacts.length())
        assertEquals("BRAVO-1", contacts.getJSONObject(0).getString("atakCallsign"))
        assertEquals("BRAVO", contacts.getJSONObject(0).getString("callSign"))
    }

    @Test
    fun sentCardIsDeliveredOnTheAck() {
        callSignAlpha() // B has no call sign of its own; its ACK still counts
        assertTrue(bridge.sendPatient("r1", "{\"name\":\"Doe\"}", "ANDROID-B"))
        // "sending" turns into "delivered" only once B's ACK is handed back to A.
        assertEquals("sending", status("r1"))
        deliver(awaitBroadcast("patient"), bravoMap)
        assertEquals("{\"name\":\"Doe\"}", JSONArray(bravo.takeInboxJson()).getJSONObject(0).getString("payload"))
        deliver(awaitBroadcast("ack", "ANDROID-B"), host.mapView)
        assertEquals("delivered", status("r1"))

        bridge.sendPatient("empty", "", "ANDROID-B")
        bridge.sendPatient("large", "x".repeat(8193), "ANDROID-B")
        // Payloads of 0 and 8193 characters are refused at once.
        assertEquals("failed", status("empty"))
        assertEquals("failed", status("large"))
    }

    @Test
    fun receivedCardIsKeptOnceAckedEachTimeAndGoneOnceConfirmed() {
        callSignAlpha()
        bravoCallSign = "BRAVO"
        bravoMap.makeCurrent()
        bravo.send("rb", "card", "ANDROID-A")
        val card = awaitBroadcast("patient", "ANDROID-B")
        // While inbox.json can't be written the card is neither kept nor acknowledged; its resend is.
        val blocked = File(host.activity.filesDir, "selrilor-fj/inbox.json.tmp").apply { mkdirs() }
        deliver(card, host.mapView)
        idleTransports()
        assertEquals("[]", bridge.takeInbox())
        assertTrue(broadcast.none { envelope(it).optString("kind") == "ack" })
        blocked.delete()
        deliver(card, host.mapView)
        // Delivered twice after unblocking, yet the inbox holds one card and there is one
        // notification.
        deliver(card, host.mapView)
        val inbox = JSONArray(bridge.takeInbox())
        assertEquals(1, inbox.length())
        assertEquals("BRAVO", inbox.getJSONObject(0).getString("fromCallSign"))
        val notification = shadowOf(host.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(shadowOf(notification).contentText.contains("BRAVO"))
        deliver(awaitBroadcast("ack"), bravoMap)
        awaitBroadcast("ack")
        assertTrue(bravo.statusesJson().contains("delivered"))

        val msgId = inbox.getJSONObject(0).getString("msgId")
        // takeInbox leaves the card in place across a restart until confirmImported.
        assertEquals(1, JSONArray(host.restart().takeInbox()).length())
        assertTrue(host.bridge().confirmImported(msgId))
        assertEquals("[]", host.restart().takeInbox())
        // After confirmation, a new copy of the same card is not stored again.
        deliver(card, host.mapView)
        assertEquals("[]", host.bridge().takeInbox())
    }

    @Test
    fun presenceOnlyWithACallSign() {
        // Three seconds of looper time pass before a call sign is set; no presence from A may
        // appear then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        idleTransports() // the 3 s presence task has run before the call sign is set
        val presence = envelope(callSignAlpha())
        assertEquals("ALPHA", presence.getJSONObject("from").getString("callSign"))
        // callSignAlpha already removed A's one presence, so any other presence from A would fail
        // here.
        assertFalse(broadcast.any { envelope(it).getJSONObject("from").getString("uid") == "ANDROID-A" })
    }

    @Test
    @Config(instrumentedPackages = ["se.selrilor.atak.plugin"])
    fun unacknowledgedCardIsResentEveryFiveSecondsAcrossRestartsThenTimesOut() {
        callSignAlpha()
        bridge.sendPatient("r2", "card", "ANDROID-C")
        val msgId = envelope(awaitBroadcast("patient")).getString("msgId")
        // Idling the transport thread schedules the resend, and 5 s of looper time later the same
        // msgId goes out again.
        idleTransports()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(msgId, envelope(awaitBroadcast("patient")).getString("msgId"))

        bridge = host.restart()
        // After a restart the pending card is sent again with the same msgId, so it was kept in
        // storage.
        assertEquals(msgId, envelope(awaitBroadcast("patient")).getString("msgId"))
        idleTransports()
        // Together with the 5 s above, this makes 100 s of looper time after the first send, by
        // which the status is "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95))
        waitFor { status("r2") == "timeout" }
    }

    @Test
    fun loopbackBringsOwnCardBackAndDeliversIt() {
        callSignAlpha()
        bridge.setLoopback(true)
        bridge.sendPatient("r3", "self", "ANDROID-A")
        waitFor { status("r3") == "delivered" }
        assertEquals("self", JSONArray(bridge.takeInbox()).getJSONObject(0).getString("payload"))
    }

    @Test
    fun invalidOrForeignEnvelopesAreDropped() {
        fun card() = JSONObject().put("v", 2).put("kind", "patient").put("msgId", "m1").put("audience", "ANDROID-A")
            .put("from", JSONObject().put("uid", "ANDROID-B").put("callSign", "BRAVO")).put("payload", "card")
        // Each variant changes one field: "v" set to a non-number, an unknown kind, an
        // 8193-character payload, or another device as audience; all four are dropped.
        for (env in listOf(card().put("v", bravoMap), card().put("kind", "note"), card().put("payload", "x".repeat(8193)),
                card().put("audience", "ANDROID-C"))) {
            deliver(event(env), host.mapView)
        }
        assertEquals("[]", bridge.takeInbox())
        deliver(event(card()), host.mapView)
        assertEquals(1, JSONArray(bridge.takeInbox()).length())
    }

    /** A CoT event from device B carrying [env] as the transport packs it. */
    private fun event(env: JSONObject): CotEvent {
        val out = ByteArrayOutputStream()
        // Packing: the JSON is gzipped, Base64-encoded without line breaks and put as the inner
        // text of a "__fj" child of the detail; envelope reverses these steps.
        GZIPOutputStream(out).use { it.write(env.toString().toByteArray()) }
        val detail = CotDetail("detail")
        detail.addChild(CotDetail("__fj").apply { setInnerText(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)) })
        val now = CoordinatedTime()
        return CotEvent().apply {
            setType(CotTransport.EVENT_TYPE); setUID("ANDROID-B.fj.1"); setTime(now); setStart(now)
            setStale(now.addMinutes(5)); setPoint(CotPoint.ZERO); setDetail(detail)
        }
    }
}

/** The envelope inside a transport's CoT event. */
fun envelope(event: CotEvent): JSONObject {
    val packed = Base64.decode(event.detail.getChild("__fj").innerText, Base64.NO_WRAP)
    return JSONObject(GZIPInputStream(packed.inputStream()).readBytes().toString(Charsets.UTF_8))
}
