package se.selrilor.atak.plugin

import com.atakmap.android.maps.MapView
import java.util.UUID
import org.json.JSONObject

/**
 * Enhetens identitet: ett id som skapas en gång för denna installation och sparas i [store],
 * tillsammans med ATAK:s enhets-uid och callsign. SyncManager presenterar den för servern.
 */
class DeviceIdentity(private val store: FileStore, private val mapView: MapView) {

    val deviceId: String = synchronized(store) {
        store.read(FILE)?.let { runCatching { JSONObject(it).getString("deviceId") }.getOrNull() }
            ?: UUID.randomUUID().toString().also { store.write(FILE, JSONObject().put("deviceId", it).toString()) }
    }

    fun asJson(): String = asJsonObject().toString()

    fun asJsonObject(): JSONObject = JSONObject()
        .put("deviceId", deviceId)
        .put("uid", MapView.getDeviceUid())
        .put("callsign", mapView.deviceCallsign)

    companion object {
        private const val FILE = "identity.json"
    }
}
