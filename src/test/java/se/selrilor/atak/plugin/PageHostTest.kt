/*
 * Tests what the page gets from FjPlugin. A state backup and the device identity must survive a
 * restart. The WebViewClient must serve the app's files and keep navigation on the app host, and
 * the WebChromeClient must grant only the camera. The bridge must handle orientation requests,
 * change notices and logging. Each test gets a freshly started plug-in with its pane shown through
 * the PluginHost field initializers, and the plug-in is stopped afterwards.
 */
package se.selrilor.atak.plugin

import android.Manifest
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PageHostTest {
    private val host = PluginHost()
    private val webView: WebView = host.startAndShow()
    private val bridge = host.bridge()

    @After
    fun stop() = host.plugin.onStop()

    /**
     * A fake permission request from the app host's origin that records whether it was granted,
     * with which resources, or denied.
     */
    private class Camera(private vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://selrilor.appassets.androidplatform.net/")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun backupRestoreAndExportAcrossARestart() {
        // Before any backup, restoreState returns "".
        assertEquals("", bridge.restoreState())
        assertTrue(bridge.backupState("{\"patients\":[1]}"))
        // Text that isn't a JSON object is refused and leaves the saved backup unchanged.
        assertFalse(bridge.backupState("not json"))
        val identity = bridge.getDeviceIdentity()
        assertEquals("ANDROID-A", JSONObject(identity).getString("uid"))

        val again = host.restart()
        assertEquals("{\"patients\":[1]}", again.restoreState())
        // The identity is read back from storage after the restart, so it is the same JSON.
        assertEquals(identity, again.getDeviceIdentity())
        val snapshot = JSONObject(again.exportSnapshot())
        assertEquals(1, snapshot.getJSONObject("envelope").getJSONArray("patients").getInt(0))
        assertTrue(snapshot.getLong("exportedAt") > 0)
    }

    @Test
    fun webAppIsServedFromTheApkAndNavigationStaysOnTheAppHost() {
        val client = shadowOf(webView).webViewClient
        val index = client.shouldInterceptRequest(webView, request("https://selrilor.appassets.androidplatform.net/index.html"))!!
        assertEquals("text/html", index.mimeType)
        assertTrue(index.data.readBytes().toString(Charsets.UTF_8).contains("atak-overlay.js"))
        val overlay = client.shouldInterceptRequest(webView, request("https://selrilor.appassets.androidplatform.net/atak-overlay.js"))!!
        assertTrue(overlay.data.readBytes().toString(Charsets.UTF_8).contains("__fjOnNativeEvent"))
        // A missing file on the app host gets a 404 response, while another host gets null and is
        // left to the WebView.
        assertEquals(404, client.shouldInterceptRequest(webView, request("https://selrilor.appassets.androidplatform.net/none.js"))!!.statusCode)
        assertEquals(null, client.shouldInterceptRequest(webView, request("https://example.org/index.html")))

        // true stops the WebView from leaving for another host; pages on the app host load
        // normally.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://selrilor.appassets.androidplatform.net/b.html")))
    }

    @Test
    fun cameraIsGrantedOnlyForVideoAndOnlyWithThePermission() {
        val chrome = shadowOf(webView).webChromeClient
        val withoutPermission = Camera(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(withoutPermission)
        assertTrue(withoutPermission.denied)
        // Without the CAMERA permission the request is denied and the permission is asked of the
        // activity.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA)
        val granted = Camera(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(granted)
        // With the permission, only video is granted even when audio is also asked for; audio
        // alone is denied.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.granted)
        val audioOnly = Camera(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(audioOnly)
        assertTrue(audioOnly.denied)
    }

    @Test
    fun orientationChangeNotificationsAndLogs() {
        assertTrue(bridge.setOrientation("landscape"))
        // The orientation is applied on the main looper, so it must be idled before checking.
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        assertTrue(bridge.setOrientation("auto"))
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        // Values other than those handled return false.
        assertFalse(bridge.setOrientation("sideways"))

        bridge.setSyncCallSign("ALPHA")
        idle()
        // A sync state change calls the page's __fjOnNativeEvent hook without arguments.
        assertEquals("window.__fjOnNativeEvent && window.__fjOnNativeEvent();", shadowOf(webView).lastEvaluatedJavascript)

        bridge.log("from the page")
        assertTrue(shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage("console line", "index.html", 3, ConsoleMessage.MessageLevel.LOG)))
        assertEquals("from the page", ShadowLog.getLogsForTag("FjOverlay").last().msg)
        // Page logs go under FjOverlay, and console messages are logged under FjWebAppHost with a
        // "[console]" prefix and reported as handled.
        assertTrue(ShadowLog.getLogsForTag("FjWebAppHost").last().msg.startsWith("[console] console line"))
    }
}
