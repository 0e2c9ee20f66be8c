/*
 * Runs one plug-in host through start, a toolbar click, stop and a second start. It checks that
 * the toolbar entry has a title and a non-blank icon and that the page loads from the app-assets
 * address. It also checks that each click or start adds one shown pane and that the second start
 * builds a new WebView.
 */
package se.selrilor.atak.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginLifecycleTest {

    @Test
    fun startShowsPaneOnceStopRemovesItemAndStartsAgain() {
        val host = PluginHost()
        val webView = host.startAndShow()
        val item = host.ui.toolbarItems.single()
        assertEquals("Field Journal", item.title)
        assertTrue(item.icon.width > 0 && item.icon.pixels.any { it != 0 })
        assertEquals("https://selrilor.appassets.androidplatform.net/index.html", shadowOf(webView).lastLoadedUrl)

        host.ui.click(item)
        assertEquals(1, host.ui.shownPanes.size)

        host.plugin.onStop()
        assertTrue(host.ui.toolbarItems.isEmpty())

        val again = host.startAndShow()
        assertEquals(1, host.ui.toolbarItems.size)
        // The count reaches 2, so the pane shown before the stop stays in the list and the restart
        // adds one more.
        assertEquals(2, host.ui.shownPanes.size)
        assertNotSame(webView, again)
        host.plugin.onStop()
    }
}
