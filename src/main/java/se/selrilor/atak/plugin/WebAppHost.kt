/*
 * Creates and owns the WebView that runs the web app inside ATAK's map activity. Every request
 * goes through an AssetServer, a NativeBridge is exposed to page scripts, and change callbacks
 * from the transport and sync manager become JavaScript calls posted to the main thread. The page
 * gets camera access only when the app already holds CAMERA; otherwise a runtime request is
 * started and the page's request is denied. The constructor wires everything before loading the
 * start page, and destroy() clears the callbacks before releasing the WebView.
 */
package se.selrilor.atak.plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.atakmap.android.maps.MapView

// Värd för webbappen: sätter upp WebViewen, kopplar AssetServern och
// bryggan, hanterar WebViewens kameraförfrågningar och stoppar navigering
// utanför appens värd.
//
// Remote-debugging bara i debug-builden.
class WebAppHost(
    pluginContext: Context,
    private val transport: CotTransport,
    backup: WebAppBackup,
    identity: DeviceIdentity,
    private val sync: SyncManager,
    wifiDirect: WifiDirectProbe?,
    updates: WebAppUpdates,
) {
    /**
     * The served content is picked once, when the host is built, from updates.selectForLaunch().
     */
    private val assetServer = AssetServer(pluginContext.assets, updates.selectForLaunch())
    /**
     * The map view's context is used instead of pluginContext. Permission requests and orientation
     * changes both need it to be an Activity and do nothing when it is not.
     */
    private val activityContext: Context = MapView.getMapView().context
    private val mainHandler = Handler(Looper.getMainLooper())

    val webView: WebView

    init {
        webView = WebView(activityContext).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = false
                // File and content access are off, so page content can come only from network
                // loads or the interception below.
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
            }
            setBackgroundColor(0xFF080C11.toInt())
        }

        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView.webViewClient = object : WebViewClient() {
            // WebView calls this off the UI thread. A null return lets WebView load the request
            // itself.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest,
            ): WebResourceResponse? = assetServer.intercept(request)

            // Navigering bort från appens värd stoppas.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean =
                request.url.host != AssetServer.HOST
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                handlePermissionRequest(request)
            }

            // Webbappens console.* speglas till logcat.
            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                Log.d(
                    TAG,
                    "[console] ${msg.message()} (${msg.sourceId()}:${msg.lineNumber()})",
                )
                // Returning true marks the message as handled, so WebView does not log it a second
                // time.
                return true
            }
        }

        // Bridge methods run on a WebView background thread. That is why applyOrientation posts
        // its change to the main handler instead of touching the activity directly.
        webView.addJavascriptInterface(
            NativeBridge(transport, backup, identity, sync, wifiDirect, ::applyOrientation),
            BRIDGE_NAME,
        )

        // Ändringar i transporten och synken meddelas webbappen via
        // window.__fjOnNativeEvent; all WebView-åtkomst sker på huvudtråden.
        val notifyWebView: () -> Unit = {
            mainHandler.post {
                // The event carries no data. The check on window.__fjOnNativeEvent avoids a script
                // error when the page has not yet defined the handler.
                webView.evaluateJavascript(
                    "window.__fjOnNativeEvent && window.__fjOnNativeEvent();", null)
            }
        }
        transport.onChanged = notifyWebView
        sync.onChanged = notifyWebView
        sync.postToJs = { js -> mainHandler.post { webView.evaluateJavascript(js, null) } }

        // Loading comes last, so the bridge and callbacks exist before any page script runs.
        webView.loadUrl(START_URL)
    }

    private fun handlePermissionRequest(request: PermissionRequest) {
        // A request without video capture, such as microphone only, is denied outright. A request
        // for video plus audio is granted video only.
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE !in request.resources) {
            request.deny()
            return
        }
        if (hasCameraPermission()) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            // Begär behörigheten via ATAK-activityn; den här förfrågan nekas.
            Log.i(TAG, "CAMERA saknas — begär runtime-behörighet via ATAK-activityn")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (activityContext as? Activity)?.requestPermissions(
                    arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            }
            // The page's request is denied even if the user then allows the camera, so the page
            // has to ask again afterwards.
            request.deny()
        }
    }

    /** Sätter ATAK-activityns orientering enligt webbappens läge
     *  ("auto", "portrait" eller "landscape"). Ger false för okänt läge
     *  eller när ingen activity finns. */
    internal fun applyOrientation(mode: String): Boolean {
        val activity = activityContext as? Activity ?: return false
        val value = when (mode) {
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> return false
        }
        // True means the change was queued, not that the activity has rotated yet.
        mainHandler.post { activity.requestedOrientation = value }
        return true
    }

    private fun hasCameraPermission(): Boolean {
        // Before API 23 permissions are granted at install, so the camera is treated as available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return activityContext.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Kopplar loss lyssnarna från transporten och synken, tar bort bryggan
     *  och förstör WebViewen och AssetServern. */
    fun destroy() {
        // Callbacks are cleared first so that later transport or sync changes stop posting work
        // for this WebView.
        transport.onChanged = null
        sync.onChanged = null
        sync.postToJs = null
        webView.removeJavascriptInterface(BRIDGE_NAME)
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The WebView is detached from its parent above before it is destroyed.
        webView.destroy()
        assetServer.close()
    }

    companion object {
        private const val TAG = "FjWebAppHost"
        private const val START_URL = "https://selrilor.appassets.androidplatform.net/index.html"
        /**
         * The page reaches the bridge as window.Native, and destroy() removes it under the same
         * name.
         */
        private const val BRIDGE_NAME = "Native"
        // Requestkod för runtime-begäran av kameran.
        private const val CAMERA_PERMISSION_REQUEST = 42017
    }
}
