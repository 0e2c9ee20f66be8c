package se.selrilor.atak.plugin

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.atak.plugins.impl.PluginContextProvider
import com.atakmap.android.cot.CotMapComponent
import com.atakmap.android.cot.importer.CotImporterManager
import com.atakmap.android.maps.MapView
import com.atakmap.coremap.cot.event.CotEvent
import gov.tak.api.plugin.HostServiceController
import gov.tak.api.ui.HostUIService
import gov.tak.api.ui.IHostUIService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: ATAK's part, as the host does it, around one FjPlugin. */
class PluginHost(uid: String = "ANDROID-A", callsign: String = "ALPHA-1") {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val mapView = MapView(activity, uid, callsign, null)
    val ui = HostUIService()
    val plugin = FjPlugin(HostServiceController().apply {
        registerService(PluginContextProvider::class.java, PluginContextProvider(RuntimeEnvironment.getApplication()))
        registerService(IHostUIService::class.java, ui)
    })

    /** Starts the plug-in and clicks its toolbar item; the page's WebView. */
    fun startAndShow(): WebView {
        mapView.makeCurrent()
        plugin.onStart()
        ui.click(ui.toolbarItems.single())
        idle()
        return ui.shownPanes.last().view as WebView
    }

    /** The bridge the page sees as window.Native. */
    fun bridge(): NativeBridge = shadowOf(ui.shownPanes.last().view as WebView).getJavascriptInterface("Native") as NativeBridge

    fun restart(): NativeBridge {
        plugin.onStop()
        startAndShow()
        return bridge()
    }
}

/** A GET of [url] as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, for about ten seconds of real time at most. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    error("timed out waiting")
}

val broadcast: MutableList<CotEvent> get() = CotMapComponent.getExternalDispatcher().broadcastEvents

fun importers() = CotImporterManager.getInstance().getImporters(CotTransport.EVENT_TYPE)
