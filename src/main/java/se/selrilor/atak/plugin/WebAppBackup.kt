package se.selrilor.atak.plugin

import org.json.JSONException
import org.json.JSONObject

/** Lokal backup av webbappens tillståndskuvert i pluginets privata lagring. */
class WebAppBackup(private val store: FileStore) {

    /** Sparar kuvertet; false för text som inte är ett JSON-objekt eller när skrivningen misslyckas. */
    fun backup(envelopeJson: String): Boolean {
        try {
            JSONObject(envelopeJson)
        } catch (e: JSONException) {
            return false
        }
        return store.write(FILE, envelopeJson)
    }

    /** Det senast sparade kuvertet, tom sträng när inget finns. */
    fun restore(): String = store.read(FILE) ?: ""

    /** Ögonblicksbild för användaren: det sparade kuvertet och tidpunkten för exporten. */
    fun export(): String = JSONObject()
        .put("exportedAt", System.currentTimeMillis())
        .put("envelope", store.read(FILE)?.let { JSONObject(it) } ?: JSONObject.NULL)
        .toString()

    companion object {
        private const val FILE = "backup.json"
    }
}
