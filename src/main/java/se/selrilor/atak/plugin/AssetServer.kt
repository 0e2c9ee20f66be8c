/*
 * Serves the web app's files to a WebView. intercept answers only requests for HOST: it turns the
 * URL path into a file name and a MIME type, then reads the file from the zip bundle if one was
 * passed, otherwise from the webapp folder in the APK assets. A file that can't be opened gets a
 * 404 response with an empty body, so every request to the app host is answered here. close
 * releases the zip file.
 */
package se.selrilor.atak.plugin

import android.content.res.AssetManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Svarar på webbappens förfrågningar mot appens värd: från det installerade OTA-paketet när
 * WebAppUpdates.selectForLaunch gav ett, annars från webbappen i APK:ns assets.
 */
class AssetServer(private val assets: AssetManager, private val bundle: ZipFile?) {

    /** null för andra värdar, så att WebViewen hanterar dem själv. */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (url.host != HOST) return null
        // Leading slashes are dropped, and an empty or absent path becomes index.html: "/" gives
        // "", then null, then "index.html", while "/js/a.js" gives "js/a.js".
        val path = url.path?.trimStart('/')?.ifEmpty { null } ?: "index.html"
        // The extension after the last dot is lowercased, so "Logo.PNG" maps to image/png; no dot
        // or an unknown extension gives application/octet-stream.
        val mime = MIME_TYPES[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
        val stream = open(path)
            ?: return WebResourceResponse(mime, "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        return WebResourceResponse(mime, "UTF-8", stream)
    }

    private fun open(path: String): InputStream? = try {
        if (bundle != null) {
            // Zip entry names must match exactly; a missing entry or a directory gives null.
            bundle.getEntry(path)?.takeUnless { it.isDirectory }?.let { bundle.getInputStream(it) }
        } else {
            assets.open("$ASSET_DIR/$path")
        }
    } catch (e: IOException) {
        // A missing asset throws FileNotFoundException, an IOException, so it also ends as a 404.
        null
    }

    fun close() {
        bundle?.close()
    }

    companion object {
        const val HOST = "selrilor.appassets.androidplatform.net"
        private const val ASSET_DIR = "webapp"
        private val MIME_TYPES = mapOf(
            "html" to "text/html",
            "js" to "text/javascript",
            "css" to "text/css",
            "json" to "application/json",
            "png" to "image/png",
            "svg" to "image/svg+xml",
        )
    }
}
