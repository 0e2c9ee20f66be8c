// The start: does ATAK's part and no more, under Robolectric. ATAK's Activity with a MapView on
// it, the service controller with the plug-in context and the UI service; the plug-in class is
// read from assets/plugin.xml, started, its toolbar item clicked, and stopped.
// Run: mvn -q test -Dtest=PluginHostExample
package se.selrilor.example

import android.app.Activity
import android.os.Looper
import android.util.Xml
import android.webkit.WebView
import com.atak.plugins.impl.PluginContextProvider
import com.atakmap.android.maps.MapView
import gov.tak.api.plugin.HostServiceController
import gov.tak.api.plugin.IPlugin
import gov.tak.api.plugin.IServiceController
import gov.tak.api.ui.HostUIService
import gov.tak.api.ui.IHostUIService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class PluginHostExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MapView(activity, "ANDROID-0001", "ALPHA-1", null)
        val ui = HostUIService()
        val controller = HostServiceController().apply {
            registerService(PluginContextProvider::class.java, PluginContextProvider(RuntimeEnvironment.getApplication()))
            registerService(IHostUIService::class.java, ui)
        }

        val plugin = Class.forName(pluginClassName(activity)).getConstructor(IServiceController::class.java)
            .newInstance(controller) as IPlugin
        plugin.onStart()
        val item = ui.toolbarItems.single()
        println("started ${plugin.javaClass.name}: toolbar item '${item.title}', icon ${item.icon.width}x${item.icon.height}")

        ui.click(item)
        shadowOf(Looper.getMainLooper()).idle()
        val pane = ui.shownPanes.single()
        val webView = pane.view as WebView
        println("pane shown: ${pane.view.javaClass.simpleName}, width ratio ${pane.getMetaValue("preferredWidthRatio")}")
        println("WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        println("bridge Native attached: ${shadowOf(webView).getJavascriptInterface("Native") != null}")

        plugin.onStop()
        println("stopped: toolbar items left ${ui.toolbarItems.size}")
    }

    /** The class that assets/plugin.xml names as the IPlugin the host loads. */
    private fun pluginClassName(activity: Activity): String = activity.assets.open("plugin.xml").use { input ->
        val parser = Xml.newPullParser().apply { setInput(input, "UTF-8") }
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.getAttributeValue(null, "type") == IPlugin::class.java.name) {
                return parser.getAttributeValue(null, "impl")
            }
        }
        error("plugin.xml names no IPlugin")
    }
}
