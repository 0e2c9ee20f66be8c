/*
 * Tests the plug-in's Wi-Fi Direct path against a second probe in the same process, which plays
 * another phone with call sign BRAVO and records the cards it receives. Each test starts a fresh
 * host and probe, and stop shuts the probe down before the plug-in. pair sets the plug-in's call
 * sign and connects, by default with the plug-in dialling the first peer it lists. It then
 * advances the main looper by 1.6 s and waits until both sides report a secure link. The tests
 * cover status and discovery, connect, disconnect and reset, encrypted cards in both directions,
 * advertising once Wi-Fi comes on, and the order in which precondition errors are reported.
 */
package se.selrilor.atak.plugin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiDirectTest {
    private val host = PluginHost()
    private val webView = host.startAndShow()
    private var bridge = host.bridge()
    /**
     * Pairs of payload and sender call sign received by the other phone, in arrival order.
     */
    private val received = ArrayList<Pair<String, String>>()
    /** The other phone, in range with its own call sign. */
    private val other = WifiDirectProbe(host.activity).apply {
        callSignProvider = { "BRAVO" }
        receiveHandler = { payload, from -> received.add(payload to from) }
        // Field order matters: this probe starts after the plug-in, so by the rule in the comment
        // in cardSentByThePluginIsDeliveredToTheOtherPhone, the plug-in is the side that listens
        // on the card port.
        start()
    }

    @After
    fun stop() {
        other.stop()
        host.plugin.onStop()
    }

    private fun status() = JSONObject(bridge.wifiDirectStatus())

    /**
     * The address of the first listed peer; this throws if the list is empty.
     */
    private fun firstPeer(peers: String) = JSONArray(peers).getJSONObject(0).getString("address")

    /**
     * connect defaults to the plug-in dialling; a test can pass a lambda in which the other phone
     * dials instead.
     */
    private fun pair(connect: () -> Unit = { bridge.wifiDirectConnect(firstPeer(bridge.wifiDirectPeers())) }) {
        bridge.setSyncCallSign("ALPHA")
        idle()
        connect()
        idle()
        // Advances the looper clock so that main-thread work posted with a delay of up to 1.6 s
        // runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        waitFor { status().getBoolean("secure") && JSONObject(other.statusJson()).getBoolean("secure") }
    }

    @Test
    fun statusAndPeersWithTheirCallSigns() {
        // After startup and an idle looper, the plug-in is expected to be discovering and to list
        // exactly one peer, the other phone, with its advertised call sign.
        idle()
        val status = status()
        assertTrue(status.getBoolean("p2pEnabled"))
        assertTrue(status.getBoolean("discovering"))
        assertTrue(status.isNull("lastError"))
        val peers = JSONArray(bridge.wifiDirectPeers())
        assertEquals(1, peers.length())
        assertEquals("BRAVO", peers.getJSONObject(0).getString("callSign"))
    }

    @Test
    fun connectByAddressOrFirstPeerDisconnectAndReset() {
        pair()
        // With the plug-in dialling, the test expects the plug-in to be group owner and each side
        // to know the other's call sign.
        assertTrue(status().getBoolean("isGroupOwner"))
        assertEquals("ALPHA", JSONObject(other.statusJson()).getString("peerCallSign"))
        assertEquals("BRAVO", status().getString("peerCallSign"))

        bridge.wifiDirectDisconnect()
        idle()
        assertFalse(status().getBoolean("connected"))
        assertFalse(JSONObject(other.statusJson()).getBoolean("connected"))

        // A null address is expected to connect again; after one idle looper the plug-in reports
        // connected.
        bridge.wifiDirectConnect(null)
        idle()
        assertTrue(status().getBoolean("connected"))
        bridge.wifiDirectReset()
        idle()
        assertFalse(status().getBoolean("connected"))
        // After a reset, discovery is expected to be running again within 3 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(status().getBoolean("discovering"))
    }

    @Test
    fun encryptedCardFromTheOtherPhoneLandsInTheInbox() {
        // Before pairing, a confirmed send is refused and a plain send records no send status.
        assertFalse(bridge.wifiDirectSendConfirmed("w0", "card"))
        bridge.wifiDirectSend("card")
        assertEquals(0, status().getJSONArray("sendStatuses").length())
        pair()

        // The other phone's send w1 is polled until its status shows delivered; only then is the
        // plug-in's inbox read.
        assertTrue(other.sendCard("{\"name\":\"Doe\"}", "w1"))
        waitFor { other.statusJson().contains("\"delivered\"") }
        val card = JSONArray(bridge.takeInbox()).getJSONObject(0)
        // Inbox cards get an id starting with wd- and the sender's call sign as known from the
        // link.
        assertTrue(card.getString("msgId").startsWith("wd-"))
        assertEquals("BRAVO", card.getString("fromCallSign"))
        assertEquals("{\"name\":\"Doe\"}", card.getString("payload"))

        // A card under another key than the one from the hello is ignored.
        Socket(InetAddress.getLoopbackAddress(), 8988).use { socket ->
            val enc = JSONObject().put("pub", "b3RoZXI=").put("iv", "AAAA").put("ct", "AAAA")
            // Port 8988 is the card port of the plug-in, which started first; this raw card claims
            // call sign EVE and a key that did not come from the hello.
            socket.getOutputStream().write(JSONObject().put("kind", "card").put("callSign", "EVE").put("enc", enc).toString().toByteArray())
            socket.shutdownOutput()
            // Reading -1 means the plug-in closed the connection without writing any reply.
            assertEquals(-1, socket.getInputStream().read())
        }
        // The inbox length is still 1, the count from before the forged card was sent.
        assertEquals(1, JSONArray(bridge.takeInbox()).length())
        // One character over MAX_CARD_CHARS is refused before sending, on both the plug-in side
        // and the other phone.
        assertFalse(bridge.wifiDirectSendConfirmed("w2", "x".repeat(WifiDirectProbe.MAX_CARD_CHARS + 1)))
        assertFalse(other.sendCard("x".repeat(WifiDirectProbe.MAX_CARD_CHARS + 1), "w3"))
    }

    @Test
    fun cardSentByThePluginIsDeliveredToTheOtherPhone() {
        // Only the phone whose probe starts first listens on the card port, so the plug-in starts
        // again once the other phone's broadcasts are out; the other phone connects to it.
        idle()
        bridge = host.restart()
        pair { other.connect(firstPeer(other.peersJson())) }
        assertTrue(bridge.wifiDirectSendConfirmed("k2", "{\"name\":\"Roe\"}"))
        // Waits until no send is in the sending state; the status list then holds the k2 entry as
        // delivered.
        waitFor { !bridge.wifiDirectStatus().contains("\"sending\"") }
        assertEquals("{\"requestId\":\"k2\",\"status\":\"delivered\"}", status().getJSONArray("sendStatuses").getString(0))
        // The other phone received exactly this payload, credited to ALPHA, the call sign set by
        // pair.
        assertEquals(listOf("{\"name\":\"Roe\"}" to "ALPHA"), received)
    }

    @Test
    fun callSignIsAdvertisedOnceWifiComesOn() {
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(WifiManager::class.java)!!
        idle()
        // Wi-Fi is off while the plug-in restarts and its call sign is set, so it has no chance to
        // advertise yet.
        wifi.isWifiEnabled = false
        bridge = host.restart()
        bridge.setSyncCallSign("ALPHA")
        idle()
        wifi.isWifiEnabled = true
        // After Wi-Fi is turned on, the test sends the P2P-enabled broadcast itself; the other
        // phone must then see ALPHA among its peers.
        context.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED))
        waitFor { other.peersJson().contains("\"callSign\":\"ALPHA\"") }
    }

    @Test
    fun preconditionsAreWifiThenPermissionThenLocation() {
        val context = RuntimeEnvironment.getApplication()
        val info: PackageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        val requested = info.requestedPermissions!!
        // Revoking renames the entry in the requested-permissions array so that the package no
        // longer declares it; a name that is missing gives index -1 and throws.
        fun revoke(permission: String) { requested[requested.indexOf(permission)] = "revoked $permission" }
        val wifi = context.getSystemService(WifiManager::class.java)!!
        revoke(Manifest.permission.ACCESS_FINE_LOCATION)
        revoke(Manifest.permission.NEARBY_WIFI_DEVICES)
        wifi.isWifiEnabled = false
        // With Wi-Fi off and both permissions revoked, wifi-off is the error reported.
        bridge.wifiDirectConnect("02:00:00:00:00:02")
        assertEquals("wifi-off", status().getString("lastError"))

        wifi.isWifiEnabled = true
        bridge.wifiDirectConnect("02:00:00:00:00:02")
        // With Wi-Fi on and the permissions still revoked, the error is permission and the status
        // shows permission as false.
        assertEquals("permission", status().getString("lastError"))
        assertFalse(status().getBoolean("permission"))

        // Only fine location is restored while NEARBY_WIFI_DEVICES stays revoked; with location
        // services off, location-off is expected next.
        requested[requested.indexOf("revoked ${Manifest.permission.ACCESS_FINE_LOCATION}")] = Manifest.permission.ACCESS_FINE_LOCATION
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        bridge.wifiDirectConnect("02:00:00:00:00:02")
        assertEquals("location-off", status().getString("lastError"))
    }
}
