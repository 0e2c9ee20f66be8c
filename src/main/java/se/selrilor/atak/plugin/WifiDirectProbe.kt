package se.selrilor.atak.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * WiFi Direct call sign discovery: advertises this device's ATAK call sign as a
 * DNS-SD service and reads peers' call signs alongside device discovery.
 *
 * Once a group is formed the peers exchange `hello` messages with public keys
 * over a TCP socket on the group link.
 *
 * Patient cards travel as an ECDH/AES-GCM encrypted `card` message on the TCP
 * socket, and the sender waits for an application acknowledgment.
 *
 * Reason codes: 0 ERROR · 1 P2P_UNSUPPORTED · 2 BUSY · 3 NO_SERVICE_REQUESTS.
 * Precondition hierarchy: Wi-Fi on → runtime permission → location on (unless
 * NEARBY_WIFI_DEVICES is granted). The last blocking reason is visible via
 * [statusJson].
 */
class WifiDirectProbe(context: Context) {

    private val appContext = context.applicationContext
    private val manager: WifiP2pManager? =
        appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private val handler = Handler(Looper.getMainLooper())

    private val peers = CopyOnWriteArrayList<WifiP2pDevice>()
    private val callSignByAddress = ConcurrentHashMap<String, String>()
    /** Last call sign we advertised — compared to avoid re-adding every 5 s. */
    @Volatile private var advertisedCallSignKey: String? = null

    @Volatile private var p2pEnabled = false
    @Volatile private var discovering = false
    @Volatile private var connected = false
    @Volatile private var isGroupOwner = false
    @Volatile private var groupOwnerAddress: String = ""
    @Volatile private var peerIp: String? = null
    /** Remote device public key (base64 X.509) after a successful hello — the key
     *  we encrypt patient cards to. */
    @Volatile private var peerPub: String? = null
    /** Call sign the peer actually sent — not looked up at discovery time. */
    @Volatile private var peerCallSign: String? = null
    /** True from a connect triggered until the group forms (or the attempt is released). */
    @Volatile private var connecting = false
    @Volatile private var lastError: String? = null
    @Volatile private var thisDevice: String = ""
    @Volatile private var discoverStartedAt = 0L
    private val sendsInFlight = AtomicInteger(0)

    // TCP socket for IP traffic over the P2P link
    private var serverSocket: ServerSocket? = null
    @Volatile private var serverRunning = false

    /** Latest status of accepted wireless sends per app-assigned requestId. */
    private val sendStatuses = ConcurrentHashMap<String, String>()

    /** Call sign advertised in the `hello` handshake and DNS-SD service. Set by
     *  the controller — when null, no call sign is advertised. */
    @Volatile var callSignProvider: (() -> String?)? = null

    /** Incoming patient card: (payload, fromCallSign) → true if ATAK accepted it.
     *  Set by the controller. */
    @Volatile var receiveHandler: ((String, String) -> Boolean?)? = null

    // EC P-256 key pair for key agreement. The private key never leaves the
    // device; the public key is sent in the hello handshake.
    private val ecKeyPair: KeyPair by lazy {
        KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1")); generateKeyPair()
        }
    }

    companion object {
        private const val TAG = "FjWifiDirect"
        private const val SERVICE_TYPE = "_fj._tcp"
        private const val REDISCOVER_MS = 5_000L
        private const val DISCOVERY_LIFETIME_MS = 100_000L
        private const val PORT = 8988
        private const val SOCKET_TIMEOUT_MS = 8_000
        // Releases the connecting flag if the negotiation never completes.
        private const val CONNECT_GUARD_MS = 45_000L
        private const val DRAIN_STEP_MS = 250
        private const val DRAIN_TIMEOUT_MS = 20_000
        const val MAX_CARD_CHARS = 256 * 1024
        private const val FINE_LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION
        private const val NEARBY_WIFI = "android.permission.NEARBY_WIFI_DEVICES"
    }

    /** Starts WiFi Direct, registers the broadcast receiver, and periodically
     *  retries discovery (call signs arrive asynchronously via DNS-SD). */
    fun start() {
        val m = manager ?: run {
            Log.e(TAG, "WifiP2pManager saknas – WiFi Direct stöds ej")
            return
        }
        channel = m.initialize(appContext, Looper.getMainLooper()) {
            Log.w(TAG, "P2P-kanal förlorad")
        }
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = handleIntent(intent)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, filter)
        }
        Log.i(
            TAG, "WiFi Direct startad (wifi=${wifiEnabled()} plats=" +
                "${locationEnabled()} fine=${hasPermission(FINE_LOCATION)} nearby=" +
                "${hasPermission(NEARBY_WIFI)})"
        )
        setupServiceListeners()
        advertiseCallSign()
        discover()
        handler.postDelayed(rediscover, REDISCOVER_MS)
    }

    private val rediscover: Runnable = object : Runnable {
        override fun run() {
            if (!connected && !connecting && !discoveryLooksAlive()) {
                advertiseCallSign()
                discover()
            }
            refreshPeers()
            handler.postDelayed(this, REDISCOVER_MS)
        }
    }
    private val clearConnecting = Runnable { if (connecting) {
        Log.i(TAG, "förhandlingen tog för lång tid — släpper söksparren")
        connecting = false
    } }

    private fun discoveryLooksAlive(): Boolean =
        discovering && System.currentTimeMillis() - discoverStartedAt < DISCOVERY_LIFETIME_MS

    /** Refreshes the peer list; fallback for a missed PEERS_CHANGED broadcast. */
    private fun refreshPeers() {
        val m = manager ?: return
        val ch = channel ?: return
        try {
            m.requestPeers(ch) { list ->
                peers.clear(); peers.addAll(list.deviceList)
            }
        } catch (e: SecurityException) {
            noteBlocked("requestPeers nekad: ${e.message}")
        }
    }

    private fun handleIntent(intent: Intent) {
        val m = manager ?: return
        when (intent.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                p2pEnabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                Log.i(TAG, "P2P påslaget: $p2pEnabled")
                if (p2pEnabled) { lastError = null; advertiseCallSign(); discover() }
            }
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                try {
                    m.requestPeers(channel) { list ->
                        peers.clear(); peers.addAll(list.deviceList)
                        Log.i(TAG, "HITTADE ${peers.size} enhet(er): " +
                            peers.joinToString { "${it.deviceName}[${it.deviceAddress}]" })
                    }
                } catch (e: SecurityException) {
                    noteBlocked("requestPeers nekad: ${e.message}")
                }
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                m.requestConnectionInfo(channel) { info ->
                    val wasConnected = connected
                    connected = info.groupFormed
                    isGroupOwner = info.isGroupOwner
                    groupOwnerAddress = info.groupOwnerAddress?.hostAddress ?: ""
                    Log.i(TAG, "ANSLUTNING: bildad=$connected värd=$isGroupOwner adr=$groupOwnerAddress")
                    if (connected) {
                        connecting = false
                        handler.removeCallbacks(clearConnecting)
                    }
                    if (connected && !wasConnected) {
                        onGroupFormed()
                    } else if (!connected) {
                        peerIp = null; peerPub = null; peerCallSign = null
                        stopServer()
                    }
                }
            }
            WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION -> {
                discovering = intent.getIntExtra(
                    WifiP2pManager.EXTRA_DISCOVERY_STATE, -1
                ) == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED
                if (discovering) discoverStartedAt = System.currentTimeMillis()
                Log.i(TAG, "sökning pågår: $discovering")
            }
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                @Suppress("DEPRECATION")
                val dev = intent.getParcelableExtra<WifiP2pDevice>(
                    WifiP2pManager.EXTRA_WIFI_P2P_DEVICE
                )
                thisDevice = dev?.deviceName ?: ""
                Log.i(TAG, "DENNA ENHET: $thisDevice")
            }
        }
    }

    private fun discover() {
        val m = manager ?: return
        if (!preconditionsOk()) return
        try {
            m.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    discovering = true
                    discoverStartedAt = System.currentTimeMillis()
                    lastError = null
                    Log.i(TAG, "sökning startad")
                }
                override fun onFailure(reason: Int) {
                    Log.w(TAG, "sökning misslyckades (kod $reason = ${reasonText(reason)})")
                    if (reason != WifiP2pManager.BUSY) lastError = "discover:${reasonText(reason)}"
                }
            })
        } catch (e: SecurityException) {
            noteBlocked("discoverPeers nekad: ${e.message}")
            return
        }
        discoverServices()
    }

    /** Precondition hierarchy: wifi → permission → location on (unless
     *  NEARBY_WIFI_DEVICES is granted). The blocking reason is recorded in
     *  [lastError]. */
    private fun preconditionsOk(): Boolean {
        if (!wifiEnabled()) { noteBlocked("wifi-off"); return false }
        if (!hasPermission(FINE_LOCATION) && !hasPermission(NEARBY_WIFI)) {
            noteBlocked("permission")
            return false
        }
        if (!hasPermission(NEARBY_WIFI) && !locationEnabled()) {
            noteBlocked("location-off"); return false
        }
        return true
    }

    private fun noteBlocked(reason: String) {
        if (lastError != reason) Log.w(TAG, "sökning blockerad: $reason")
        lastError = reason
        discovering = false
    }

    @Suppress("DEPRECATION")
    private fun wifiEnabled(): Boolean = try {
        (appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled == true
    } catch (e: Exception) { true }

    private fun locationEnabled(): Boolean = try {
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm?.isLocationEnabled == true
        } else {
            lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
                lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        }
    } catch (e: Exception) { true }

    private fun hasPermission(name: String): Boolean = try {
        appContext.packageManager.checkPermission(name, appContext.packageName) ==
            PackageManager.PERMISSION_GRANTED
    } catch (e: Exception) { false }

    internal fun reasonText(reason: Int) = when (reason) {
        WifiP2pManager.BUSY -> "upptagen"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "inga tjänstförfrågningar"
        WifiP2pManager.P2P_UNSUPPORTED -> "stöds ej"
        else -> "fel"
    }

    /** Starts DNS-SD service discovery to read peers' call signs, clearing
     *  previous service requests first. */
    private fun discoverServices() {
        val m = manager ?: return
        val ch = channel ?: return
        try {
            m.clearServiceRequests(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    m.addServiceRequest(ch, WifiP2pDnsSdServiceRequest.newInstance(),
                        object : WifiP2pManager.ActionListener {
                        override fun onSuccess() {
                            m.discoverServices(ch, object : WifiP2pManager.ActionListener {
                                override fun onSuccess() { Log.i(TAG, "tjänstsökning startad") }
                                override fun onFailure(reason: Int) {
                                    Log.w(TAG, "tjänstsökning misslyckades " +
                                        "(kod $reason = ${reasonText(reason)})")
                                }
                            })
                        }
                        override fun onFailure(reason: Int) {
                            Log.w(TAG, "addServiceRequest misslyckades " +
                                "(kod $reason = ${reasonText(reason)})")
                        }
                    })
                }
                override fun onFailure(reason: Int) {
                    Log.w(TAG, "clearServiceRequests misslyckades " +
                        "(kod $reason = ${reasonText(reason)})")
                }
            })
        } catch (e: SecurityException) {
            Log.w(TAG, "tjänstsökning nekad: ${e.message}")
        }
    }

    /** Registers the DNS-SD response listeners that record discovered peers'
     *  call signs by device address. */
    private fun setupServiceListeners() {
        val m = manager ?: return
        val ch = channel ?: return
        m.setDnsSdResponseListeners(ch,
            { _, _, _ -> },
            { _, txt, device ->
                val callSign = txt?.get("callSign")
                    ?.takeIf { it.isNotBlank() && it.length <= 64 }
                if (device != null && callSign != null &&
                    callSignByAddress.put(device.deviceAddress, callSign) != callSign) {
                    Log.i(TAG, "call sign '$callSign' ← ${device.deviceAddress}")
                }
            }
        )
    }

    /** Advertises our call sign via a DNS-SD TXT record. No-op while the call
     *  sign is unchanged from last time; [refreshCallSign] forces a
     *  re-advertisement. */
    private fun advertiseCallSign() {
        val m = manager ?: return
        val ch = channel ?: return
        val callSign = callSignProvider?.invoke()
        val key = callSign ?: ""
        if (key == advertisedCallSignKey) return
        advertisedCallSignKey = key
        try {
            m.clearLocalServices(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    if (callSign == null) return
                    val service = WifiP2pDnsSdServiceInfo.newInstance(
                        "fj", SERVICE_TYPE,
                        mapOf("callSign" to callSign)
                    )
                    m.addLocalService(ch, service, object : WifiP2pManager.ActionListener {
                        override fun onSuccess() {
                            Log.i(TAG, "annonserar call sign '$callSign'")
                        }
                        override fun onFailure(reason: Int) {
                            advertisedCallSignKey = null // retry next time
                            Log.w(TAG, "addLocalService misslyckades " +
                                "(kod $reason = ${reasonText(reason)})")
                        }
                    })
                }
                override fun onFailure(reason: Int) {
                    advertisedCallSignKey = null // retry next time
                    Log.w(TAG, "clearLocalServices misslyckades " +
                        "(kod $reason = ${reasonText(reason)})")
                }
            })
        } catch (e: SecurityException) {
            advertisedCallSignKey = null // retry next time
            Log.w(TAG, "annonsering nekad: ${e.message}")
        }
    }

    /** Re-advertises the call sign now, e.g. after it changed. Runs on the main
     *  handler, like the other advertisement calls. */
    fun refreshCallSign() {
        handler.post {
            advertisedCallSignKey = null
            advertiseCallSign()
        }
    }

    /** Connects to a device by MAC. No-op if already connected or
     *  preconditions fail. */
    fun connect(address: String) {
        val m = manager ?: return
        if (connected) { Log.i(TAG, "redan ansluten — hoppar över connect"); return }
        if (!preconditionsOk()) return
        lastError = null
        val config = WifiP2pConfig().apply { deviceAddress = address }
        Log.i(TAG, "kopplar mot $address …")
        connecting = true
        handler.removeCallbacks(clearConnecting)
        handler.postDelayed(clearConnecting, CONNECT_GUARD_MS)
        try {
            m.connect(channel, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Log.i(TAG, "connect-anrop skickat")
                }
                override fun onFailure(reason: Int) {
                    Log.w(TAG, "connect misslyckades (kod $reason = ${reasonText(reason)})")
                    connecting = false
                    lastError = "connect:${reasonText(reason)}"
                }
            })
        } catch (e: SecurityException) {
            connecting = false
            noteBlocked("permission")
        }
    }

    /** Connects to the first peer in the list. No-op if no peers have been
     *  discovered yet. */
    fun connectFirst() {
        val target = peers.firstOrNull() ?: run {
            Log.w(TAG, "inga enheter att koppla mot"); return
        }
        connect(target.deviceAddress)
    }

    /** Removes the group. Waits up to [DRAIN_TIMEOUT_MS] for sends in flight
     *  to finish first. */
    fun disconnect() {
        cancelConnect() // abort any pending connect()
        disconnectWhenIdle(0)
    }

    private fun disconnectWhenIdle(waitedMs: Int) {
        if (sendsInFlight.get() > 0 && waitedMs < DRAIN_TIMEOUT_MS) {
            handler.postDelayed({ disconnectWhenIdle(waitedMs + DRAIN_STEP_MS) }, DRAIN_STEP_MS.toLong())
            return
        }
        val m = manager ?: return
        connecting = false
        handler.removeCallbacks(clearConnecting)
        stopServer()
        connected = false; peerIp = null; peerPub = null; peerCallSign = null
        try {
            m.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Log.i(TAG, "grupp riven")
                    connected = false; peerIp = null; peerPub = null; peerCallSign = null
                    handler.postDelayed({ if (!connected) discover() }, 2000L)
                }
                override fun onFailure(reason: Int) {
                    Log.w(TAG, "kunde inte riva grupp " +
                        "(kod $reason = ${reasonText(reason)})")
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "removeGroup fel: ${e.message}")
        }
    }

    /** Aborts an in-progress connect(). */
    fun cancelConnect() {
        val m = manager ?: return
        connecting = false
        handler.removeCallbacks(clearConnecting)
        try {
            m.cancelConnect(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { Log.i(TAG, "cancelConnect ok") }
                override fun onFailure(reason: Int) {
                    Log.i(TAG, "cancelConnect: inget att avbryta (kod $reason)")
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "cancelConnect fel: ${e.message}")
        }
    }

    /** Clears stuck P2P state (pending connect and any group), then restarts
     *  discovery after 3 s. */
    fun reset() {
        Log.i(TAG, "reset: rensar P2P-state (cancelConnect + removeGroup)")
        disconnect()
        handler.postDelayed({ discover() }, 3000L)
    }

    private fun onGroupFormed() {
        startServer()
        if (!isGroupOwner) {
            peerIp = groupOwnerAddress
            // The client sends its hello to the group owner and reads the
            // owner's hello reply on the same socket (replyOnSocket).
            handler.postDelayed({
                if (connected && !isGroupOwner) {
                    val hello = helloJson(reply = false) ?: return@postDelayed
                    hello.put("replyOnSocket", true)
                    sendJson(groupOwnerAddress, { hello.toString() }) { response ->
                        if (connected && response != null) handleIncoming(response)
                        else if (connected && peerPub == null) lastError = "handshake"
                    }
                }
            }, 1500L)
        }
    }

    /** Builds a hello with our call sign and public key, or null if no call sign is set. */
    private fun helloJson(reply: Boolean): JSONObject? {
        val callSign = callSignProvider?.invoke() ?: return null
        return JSONObject()
            .put("kind", "hello")
            .put("fromDevice", thisDevice)
            .put("callSign", callSign)
            .put("pub", myPubB64())
            .put("reply", reply)
    }

    /** Listens on [PORT] while in a group and handles both `hello` and incoming
     *  patient cards; replies are written back on the same socket. */
    private fun startServer() {
        if (serverRunning) return
        val ss = try {
            ServerSocket(PORT)
        } catch (e: Exception) {
            lastError = "socket:${e.message}"
            Log.w(TAG, "kunde inte öppna mottagarsocket", e); return
        }
        serverSocket = ss
        serverRunning = true
        Thread {
            try {
                Log.i(TAG, "lyssnar på port $PORT")
                while (!ss.isClosed) {
                    val sock = ss.accept()
                    sock.use { s ->
                        try {
                            s.soTimeout = SOCKET_TIMEOUT_MS
                            val msg = readMessage(s)
                            val reply = handleIncoming(msg, s.inetAddress?.hostAddress)
                            if (reply != null) {
                                s.getOutputStream().write(reply.toByteArray()); s.getOutputStream().flush()
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "mottagning misslyckades: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                if (!ss.isClosed) Log.w(TAG, "server-socket fel: ${e.message}")
            } finally {
                ss.close()
                if (serverSocket === ss) {
                    serverSocket = null
                    serverRunning = false
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Handles an incoming message. Returns the reply to write back on the
     *  socket: the hello answer for inline hellos (replyOnSocket) or the
     *  acknowledgment for a patient card; null otherwise. [from] is the sender's
     *  address on an incoming socket, null for a reply read on our own socket. */
    private fun handleIncoming(msg: String, from: String? = null): String? {
        try {
            val obj = JSONObject(msg)
            when (obj.optString("kind")) {
                "hello" -> {
                    val pub = obj.optString("pub")
                    val callSign = obj.optString("callSign")
                        .takeIf { it.isNotBlank() && it.length <= 64 } ?: return null
                    // Once a key is set, only a hello from the peer's own address replaces it.
                    if (pub.isNotEmpty() && (peerPub == null || from == null || from == peerIp)) {
                        peerPub = pub; peerCallSign = callSign; lastError = null
                        if (from != null) peerIp = from
                    }
                    Log.i(TAG, "hälsning från $callSign (nyckel " +
                        "${if (pub.isNotEmpty()) "mottagen" else "saknas"}, IP=$peerIp)")
                    if (!obj.optBoolean("reply", false)) {
                        val answer = helloJson(true)?.toString() ?: return null
                        if (obj.optBoolean("replyOnSocket")) {
                            // The client is waiting on its socket → answer inline here.
                            return answer
                        } else {
                            peerIp?.let { ip -> sendJson(ip, { answer }) }
                        }
                    }
                }
                "card" -> {
                    // Cards are accepted only when encrypted with the key the peer
                    // presented in its hello; the sender is the call sign from that hello.
                    val expectedPub = peerPub ?: return null
                    val fromCallSign = peerCallSign ?: return null
                    obj.optString("callSign")
                        .takeIf { it.isNotBlank() && it.length <= 64 } ?: return null
                    val enc = obj.optJSONObject("enc") ?: return null
                    if (enc.optString("pub") != expectedPub) {
                        Log.w(TAG, "MOTTOG kort med okänd nyckel — ignoreras")
                        return null
                    }
                    val payload = decryptCard(enc)
                    if (!payload.isNullOrEmpty()) {
                        Log.i(TAG, "MOTTOG patientkort från $fromCallSign (${payload.length} tecken" +
                            ", krypterat)")
                        val received = receiveHandler?.invoke(payload, fromCallSign) ?: false
                        return JSONObject()
                            .put("requestId", obj.optString("requestId"))
                            .put("received", received)
                            .toString()
                    } else {
                        Log.w(TAG, "MOTTOG kort men kunde inte läsa payload " +
                            "(dekryptering misslyckades?)")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte tolka mottaget: ${e.message}")
        }
        return null
    }

    private fun stopServer() {
        serverRunning = false
        try { serverSocket?.close() } catch (e: Exception) { /* already closed */ }
        serverSocket = null
    }

    /** Sends a patient card as an encrypted `card` message on the IP socket if
     *  ready. The receiving side returns an application `received` status. */
    fun sendCard(payload: String, requestId: String? = null): Boolean {
        val ip = peerIp
        val pub = peerPub
        val callSign = callSignProvider?.invoke()
        if (payload.isEmpty() || payload.length > MAX_CARD_CHARS) return false
        // Without IP, pairing key, or our own call sign → do not send.
        if (ip.isNullOrEmpty() || pub == null || callSign == null) return false
        if (requestId != null) {
            if (sendStatuses.size >= 500) sendStatuses.entries.removeAll { it.value != "sending" }
            if (sendStatuses.size >= 500) return false
            sendStatuses[requestId] = "sending"
        }
        sendJson(ip, {
            JSONObject()
                .put("kind", "card")
                .put("fromDevice", thisDevice)
                .put("callSign", callSign)
                .put("enc", encryptCard(payload, pub))
                .put("requestId", requestId ?: "")
                .toString()
        }) { response ->
            if (requestId != null) {
                val ack = response?.let { JSONObject(it) }
                sendStatuses[requestId] = if (
                    ack != null &&
                    ack.optString("requestId") == requestId &&
                    ack.optBoolean("received")
                ) "delivered" else "failed"
            }
        }
        return true
    }

    // --- Encryption with a public key shared over the P2P group --------------

    @Suppress("SpellCheckingInspection") // base64
    private fun myPubB64(): String =
        Base64.encodeToString(ecKeyPair.public.encoded, Base64.NO_WRAP)

    /** Derives a shared AES key with the peer via ECDH. */
    private fun sharedKey(peerPubB64: String): SecretKey {
        val peerKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(peerPubB64, Base64.NO_WRAP)))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(ecKeyPair.private); ka.doPhase(peerKey, true)
        val aes = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret())
        return SecretKeySpec(aes, "AES")
    }

    /** Encrypts a patient card with AES-GCM under the ECDH key shared with the peer. */
    private fun encryptCard(payload: String, peerPubB64: String): JSONObject {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, sharedKey(peerPubB64))
        val ct = cipher.doFinal(payload.toByteArray())
        return JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
            .put("pub", myPubB64())
    }

    /** Decrypts an incoming patient card, or returns null on failure (e.g. a tag mismatch). */
    private fun decryptCard(enc: JSONObject): String? = try {
        val key = sharedKey(enc.getString("pub"))
        val iv = Base64.decode(enc.getString("iv"), Base64.NO_WRAP)
        val ct = Base64.decode(enc.getString("ct"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        String(cipher.doFinal(ct))
    } catch (e: Exception) {
        Log.w(TAG, "dekryptering av trådlöst kort misslyckades: ${e.message}"); null
    }

    // --- JSON over TCP ----------------------------------------------------
    /** Reads the full message through EOF (the sender closes the output after). */
    private fun readMessage(sock: Socket): String {
        val reader = sock.getInputStream().bufferedReader()
        val out = StringBuilder()
        val buf = CharArray(4096)
        while (true) {
            val n = reader.read(buf)
            if (n < 0) break
            // Size cap so a peer cannot exhaust memory with an endless stream.
            if (out.length + n > 1_572_864) {
                throw IllegalArgumentException("för stort meddelande")
            }
            out.append(buf, 0, n)
        }
        return out.toString()
    }

    /** Sends one message to [ip]:[PORT]; if [onResponse] is provided, reads the
     *  remote reply (e.g. a hello with public key) within the same socket. */
    private fun sendJson(ip: String, message: () -> String,
                         onResponse: ((String?) -> Unit)? = null) {
        sendsInFlight.incrementAndGet()
        Thread {
            try {
                val json = message()
                Socket().use { sock ->
                    sock.soTimeout = SOCKET_TIMEOUT_MS
                    sock.connect(InetSocketAddress(ip, PORT), SOCKET_TIMEOUT_MS)
                    sock.getOutputStream().write(json.toByteArray())
                    sock.getOutputStream().flush()
                    sock.shutdownOutput() // signals EOF to the reader, keeps input open
                    if (onResponse != null) {
                        val resp = readMessage(sock)
                        onResponse(resp.takeIf { it.isNotEmpty() })
                    }
                }
                Log.i(TAG, "skickade ${json.length} tecken till $ip")
            } catch (e: Exception) {
                Log.w(TAG, "sändning till $ip misslyckades: ${e.message}")
                onResponse?.invoke(null)
            } finally {
                sendsInFlight.decrementAndGet()
            }
        }.apply { isDaemon = true; start() }
    }

    /** JSON status snapshot. */
    fun statusJson(): String {
        val o = JSONObject()
            .put("p2pAvailable", manager != null)
            .put("p2pEnabled", p2pEnabled)
            .put("discovering", discovering)
            .put("wifiEnabled", wifiEnabled())
            .put("locationEnabled", locationEnabled())
            .put("permission", hasPermission(FINE_LOCATION) || hasPermission(NEARBY_WIFI))
            .put("lastError", lastError ?: JSONObject.NULL)
            .put("thisDevice", thisDevice)
            .put("peerCount", peers.size)
            .put("connected", connected)
            .put("isGroupOwner", isGroupOwner)
            .put("groupOwnerAddress", groupOwnerAddress)
            .put("peerIp", peerIp ?: JSONObject.NULL)
            .put("peerCallSign", peerCallSign ?: JSONObject.NULL)
            .put("secure", peerPub != null) // peer's public key known = encryption active
            .put("receiptSupported", true)
        val statuses = JSONArray()
        sendStatuses.forEach { (id, status) ->
            statuses.put(JSONObject().put("requestId", id).put("status", status))
        }
        o.put("sendStatuses", statuses)
        return o.toString()
    }

    /** JSON array of discovered peers. */
    fun peersJson(): String {
        val arr = JSONArray()
        for (p in peers) {
            val o = JSONObject()
                .put("name", p.deviceName)
                .put("address", p.deviceAddress)
                .put("status", p.status) // int: 0 conn, 1 inv, 3 avail
            callSignByAddress[p.deviceAddress]?.let { o.put("callSign", it) }
            arr.put(o)
        }
        return arr.toString()
    }

    fun stop() {
        advertisedCallSignKey = null
        stopServer()
        handler.removeCallbacksAndMessages(null)
        receiver?.let { try { appContext.unregisterReceiver(it) } catch (e: Exception) { } }
        receiver = null
        manager?.let { m ->
            channel?.let { ch ->
                try { m.clearLocalServices(ch, null) } catch (e: Exception) { }
                try { m.clearServiceRequests(ch, null) } catch (e: Exception) { }
                try { m.stopPeerDiscovery(ch, null) } catch (e: Exception) { }
            }
        }
    }
}
