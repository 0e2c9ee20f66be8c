/*
 * Exposes methods to JavaScript in the overlay and forwards each call to the transport, backup,
 * identity, sync manager, Wi-Fi Direct probe or orientation setter. Before use, string arguments
 * pass through ok(), which rejects null and applies a length cap for each argument. A rejected
 * call returns false or simply returns without calling anything. Methods that take a reqId return
 * nothing here and leave the reply to SyncManager. The Wi-Fi Direct methods fall back to fixed
 * JSON or do nothing when there is no probe.
 */
package se.selrilor.atak.plugin

import android.util.Log
import android.webkit.JavascriptInterface

/**
 * JavaScript-bryggan som exponeras i FJ-overlayn. JS anropar metoder med sträng-argument
 * och får antingen en resultatsträng direkt, eller skickar ett `reqId` som svaret
 * levereras asynkront till.
 */
class NativeBridge(
    private val transport: CotTransport,
    private val backup: WebAppBackup,
    private val identity: DeviceIdentity,
    private val sync: SyncManager,
    /** Wi-Fi Direct-proben — null om den inte finns. */
    private val wifiDirect: WifiDirectProbe?,
    /** Sätter skärmorienteringen efter det angivna läget. */
    private val orientationSetter: (String) -> Boolean,
) {

    /** Storleksvakt: icke-null och högst [max] tecken. */
    private fun String?.ok(max: Int = MAX_ARG) : Boolean = this != null && length <= max

    // --- Kontakter ---

    @JavascriptInterface
    fun getSelfInfo(): String = transport.selfInfoJson()

    @JavascriptInterface
    fun getDeviceIdentity(): String = identity.asJson()

    @JavascriptInterface
    fun getContacts(): String = transport.contactsJson()

    // --- Utgående hand-över ---

    @JavascriptInterface
    fun sendPatient(requestId: String?, payload: String?, audienceUid: String?): Boolean {
        // The caps are 64 characters for the request id, MAX_ARG (16384 characters) for the
        // payload and 128 for the audience uid. Empty strings pass, because ok checks only null
        // and length. For example, a 20000-character payload returns false and nothing is sent.
        // The !! below cannot throw, because ok has already ruled out null.
        if (!requestId.ok(64) || !payload.ok() || !audienceUid.ok(128)) return false
        transport.send(requestId!!, payload!!, audienceUid!!)
        // true only means the arguments were accepted and handed to the transport; getSendStatuses
        // reports what happened next.
        return true
    }

    /** Leveransstatus per utgående kort som JSON. */
    @JavascriptInterface
    fun getSendStatuses(): String = transport.statusesJson()

    // --- Inkorgen ---

    /** Hämtar köade mottagna kort som JSON (`CotTransport.takeInboxJson`). */
    @JavascriptInterface
    fun takeInbox(): String = transport.takeInboxJson()

    @JavascriptInterface
    fun confirmImported(msgId: String?): Boolean {
        // An id that is null or over 64 characters gives false without reaching the transport, the
        // same answer as a rejected confirmation.
        if (!msgId.ok(64)) return false
        return transport.confirmImported(msgId!!)
    }

    /** Lokalt ekoläge (`CotTransport.loopback`). */
    @JavascriptInterface
    fun setLoopback(enabled: Boolean) {
        Log.i(TAG, "loopback-läge: $enabled")
        transport.loopback = enabled
    }

    // --- Patientbackup ---

    @JavascriptInterface
    fun backupState(envelopeJson: String?): Boolean = envelopeJson != null && backup.backup(envelopeJson)

    @JavascriptInterface
    fun restoreState(): String = backup.restore()

    @JavascriptInterface
    fun exportSnapshot(): String = backup.export()

    // --- Orientering ---

    @JavascriptInterface
    fun setOrientation(mode: String?): Boolean {
        // Only the length is checked here; whether the mode is valid is left to orientationSetter.
        if (!mode.ok(16)) return false
        return orientationSetter(mode!!)
    }

    // -------------------------------------------------------------------------
    // Serversynkens brygga: anropen lämnas vidare till SyncManager.
    // -------------------------------------------------------------------------

    @JavascriptInterface
    fun enroll(unitCode: String?, reqId: String?) {
        // A rejected call reaches neither SyncManager nor JS, so nothing comes back for that
        // reqId.
        if (!unitCode.ok(256) || !reqId.ok(64)) return
        sync.enroll(unitCode!!, reqId!!)
    }

    /** Lägger en synkoperation i kön; svaret säger om den köades. */
    @JavascriptInterface
    fun queueSyncOperation(operationJson: String?): Boolean =
        operationJson != null && sync.queueSyncOperation(operationJson)

    @JavascriptInterface
    fun getSyncState(): String = sync.syncStateJson()

    @JavascriptInterface
    fun setServerUrl(url: String?): Boolean {
        // Only the length of the URL is checked; its form is not validated here.
        if (!url.ok(256)) return false
        sync.setServerUrl(url!!)
        return true
    }

    /**
     * Passes null through to JS when the sync manager has no URL.
     */
    @JavascriptInterface
    fun getServerUrl(): String? = sync.getServerUrl()

    /** Sätter synkidentiteten och låter transporten och proben ta upp den nya. */
    @JavascriptInterface
    fun setSyncCallSign(callSign: String?) {
        // The sync manager is updated first because the transport and the probe get their call
        // sign from it through the providers set up in FjPlugin.
        if (!callSign.ok(64)) return
        sync.setSyncCallSign(callSign!!)
        transport.refreshCallSign()
        wifiDirect?.refreshCallSign()
    }

    @JavascriptInterface
    fun searchPatients(query: String?, reqId: String?) {
        if (!query.ok(256) || !reqId.ok(64)) return
        sync.searchPatients(query!!, reqId!!)
    }

    @JavascriptInterface
    fun fetchPatient(id: String?, reqId: String?) {
        if (!id.ok(128) || !reqId.ok(64)) return
        sync.fetchPatient(id!!, reqId!!)
    }

    @JavascriptInterface
    fun getHandovers(callSign: String?, reqId: String?) {
        if (!callSign.ok(64) || !reqId.ok(64)) return
        sync.handovers(callSign!!, reqId!!)
    }

    @JavascriptInterface
    fun deletePatients(callSign: String?, reqId: String?) {
        if (!callSign.ok(64) || !reqId.ok(64)) return
        sync.deletePatients(callSign!!, reqId!!)
    }

    @JavascriptInterface
    fun serverHandover(
        patientId: String?,
        handoverId: String?,
        bodyJson: String?,
        reqId: String?,
    ) {
        // bodyJson may be up to 256 * 1024 = 262144 characters, sixteen times the default MAX_ARG
        // cap.
        if (!patientId.ok(128) || !handoverId.ok(64) || !bodyJson.ok(256 * 1024) || !reqId.ok(64)) return
        sync.handover(patientId!!, handoverId!!, bodyJson!!, reqId!!)
    }

    @JavascriptInterface
    fun getConflicts(callSign: String?, reqId: String?) {
        if (!callSign.ok(64) || !reqId.ok(64)) return
        sync.fetchConflicts(callSign!!, reqId!!)
    }

    @JavascriptInterface
    fun getPatientRevisions(id: String?, reqId: String?) {
        if (!id.ok(128) || !reqId.ok(64)) return
        sync.fetchRevisions(id!!, reqId!!)
    }

    @JavascriptInterface
    fun resolvePatient(bodyJson: String?, reqId: String?) {
        // The same 262144-character limit is written out inline; a null or longer body is ignored.
        if (bodyJson == null || bodyJson.length > 256 * 1024 || !reqId.ok(64)) return
        sync.resolveConflict(bodyJson, reqId!!)
    }

    // --- Wi-Fi Direct ---

    @JavascriptInterface
    fun wifiDirectStatus(): String = wifiDirect?.statusJson() ?: "{\"p2pAvailable\":false}"

    /**
     * Returns an empty JSON array when there is no probe.
     */
    @JavascriptInterface
    fun wifiDirectPeers(): String = wifiDirect?.peersJson() ?: "[]"

    /** Utan adress ansluts den första funna enheten. */
    @JavascriptInterface
    fun wifiDirectConnect(address: String?) {
        // A null or empty address connects to the first peer found; no length cap is applied here.
        if (address.isNullOrEmpty()) {
            wifiDirect?.connectFirst()
        } else {
            wifiDirect?.connect(address)
        }
    }

    @JavascriptInterface
    fun wifiDirectDisconnect() {
        wifiDirect?.disconnect()
    }

    @JavascriptInterface
    fun wifiDirectReset() {
        wifiDirect?.reset()
    }

    @JavascriptInterface
    fun wifiDirectSend(payload: String?) {
        // The cap comes from WifiDirectProbe.MAX_CARD_CHARS; unlike the confirmed variant, an
        // empty payload is accepted.
        if (payload == null || payload.length > WifiDirectProbe.MAX_CARD_CHARS) return
        wifiDirect?.sendCard(payload)
    }

    @JavascriptInterface
    fun wifiDirectSendConfirmed(requestId: String?, payload: String?): Boolean =
        if (!requestId.isNullOrEmpty() && requestId.ok(64) && !payload.isNullOrEmpty() && payload.ok(WifiDirectProbe.MAX_CARD_CHARS)) {
            // Gives true only when the probe exists and sendCard returns true; a missing probe
            // makes the comparison null == true, which is false.
            wifiDirect?.sendCard(payload, requestId) == true
        } else {
            false
        }

    /** Webbsidans loggrader loggas, kapade till 2000 tecken. */
    @JavascriptInterface
    fun log(msg: String?) {
        // A null message is logged as an empty line.
        Log.i(TAG, (msg ?: "").take(2000))
    }

    companion object {
        private const val TAG = "FjOverlay"
        /**
         * The default cap of 16384 characters used when ok is called without a limit, for example
         * for the patient payload.
         */
        private const val MAX_ARG = 16 * 1024
    }
}
