/*
 * Builds a toolbar button when the plugin is constructed and registers it in onStart. The first
 * onStart with a map view also builds and starts the plugin's services: file store, backup,
 * identity, sync manager, web-app update checker, CoT transport and Wi-Fi Direct probe. Clicking
 * the button creates the web host and the full-screen pane from those services, then reuses them
 * on later clicks. onStop removes the button and stops and clears the running services, so a later
 * onStart builds a fresh set. The transport and the probe read the call sign from the sync
 * manager, and cards received over Wi-Fi Direct are passed to the transport.
 */
package se.selrilor.atak.plugin

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import com.atak.plugins.impl.PluginContextProvider
import com.atakmap.android.maps.MapView
import gov.tak.api.commons.graphics.Bitmap
import gov.tak.api.plugin.IPlugin
import gov.tak.api.plugin.IServiceController
import gov.tak.api.ui.IHostUIService
import gov.tak.api.ui.Pane
import gov.tak.api.ui.PaneBuilder
import gov.tak.api.ui.ToolbarItem
import gov.tak.api.ui.ToolbarItemAdapter
import gov.tak.platform.marshal.MarshalManager

/**
 * Plugin-entrypoint. Hämtar `IHostUIService` (för att lägga till verktygsfältsknappen
 * och visa panelen) och `com.atak.plugins.impl.PluginContextProvider` (för
 * plugin-kontexten och ATAK-temat).
 */
class FjPlugin(serviceController: IServiceController) : IPlugin {

    /**
     * Both host services are looked up once, at construction. Either can be null, and every later
     * use returns early on null.
     */
    private val uiService: IHostUIService? = serviceController.getService(IHostUIService::class.java)
    private val pluginContext: Context? = serviceController
        .getService(PluginContextProvider::class.java)?.pluginContext

    /**
     * Stays null when there was no plugin context at construction; onStart then does nothing at
     * all.
     */
    private var toolbarItem: ToolbarItem? = null
    private var pane: Pane? = null
    /**
     * Also acts as the "services started" marker: onStart builds the whole set only while this is
     * null, and onStop sets it back to null.
     */
    private var transport: CotTransport? = null
    private var backup: WebAppBackup? = null
    private var identity: DeviceIdentity? = null
    private var sync: SyncManager? = null
    private var webAppUpdates: WebAppUpdates? = null
    private var wifiDirect: WifiDirectProbe? = null
    private var webAppHost: WebAppHost? = null

    init {
        val ctx = pluginContext
        if (ctx == null) {
            Log.e(TAG, "PluginContextProvider saknas — pluginet kan inte starta")
        } else {
            // The theme is set on the plugin context before its resources are read and before the
            // context is handed to WebAppHost.
            ctx.setTheme(R.style.ATAKPluginTheme)
            val drawable = ctx.resources.getDrawable(R.drawable.ic_launcher)
            // ToolbarItem.Builder takes the TAK API Bitmap type, so the Android drawable is
            // converted first.
            val icon = MarshalManager.marshal(drawable, Drawable::class.java, Bitmap::class.java)
            toolbarItem = ToolbarItem.Builder(ctx.getString(R.string.app_name), icon)
                .setListener(object : ToolbarItemAdapter() {
                    override fun onClick(item: ToolbarItem) = showPane()
                })
                .setIdentifier(ctx.packageName)
                .build()
        }
    }

    override fun onStart() {
        // Without a toolbar item, no button is registered and no services are started.
        val item = toolbarItem ?: return
        uiService?.addToolbarItem(item)
        if (transport == null) {
            // If no map view exists yet, nothing is built and transport stays null, so a later
            // onStart tries again.
            val mapView = MapView.getMapView()
            if (mapView != null) {
                // Privat lagring under /data/data/<atak>/files/ — aldrig Downloads.
                val store = FileStore(mapView.context.filesDir)
                backup = WebAppBackup(store)
                val id = DeviceIdentity(store, mapView)
                identity = id
                sync = SyncManager(mapView.context, id).also { it.start() }
                val sy = sync
                // The URL lambda is read when WebAppUpdates needs a URL and falls back to the
                // fixed address when the sync manager returns null.
                webAppUpdates = WebAppUpdates(mapView.context, {
                    sy?.getServerUrl() ?: "https://sync-server.example"
                }).also { it.start() }
                transport = CotTransport(mapView, store).apply {
                    // The call sign is fetched from the captured sync manager each time the
                    // provider is called, so changes made through the bridge show up here.
                    callSignProvider = { sy?.currentCallSign() }
                    start()
                }
                wifiDirect = WifiDirectProbe(mapView.context).apply {
                    callSignProvider = { sy?.currentCallSign() }
                    receiveHandler = { payload, fromCallSign -> receiveCard(payload, fromCallSign) }
                    start()
                }
            } else {
                Log.e(TAG, "MapView saknas — CoT-transporten kunde inte startas")
            }
        }
    }

    /** Lämnar ett mottaget kort vidare till CoT-transporten; null om transporten saknas. */
    private fun receiveCard(payload: String, fromCallSign: String): Boolean? =
        transport?.injectReceivedCard(payload, fromCallSign)

    override fun onStop() {
        // The host and pane are dropped along with the services, so the next showPane builds new
        // ones around the newly started services.
        toolbarItem?.let { item -> uiService?.removeToolbarItem(item) }
        webAppHost?.destroy()
        webAppHost = null
        webAppUpdates?.stop()
        webAppUpdates = null
        pane = null
        transport?.stop()
        transport = null
        sync?.stop()
        sync = null
        wifiDirect?.stop()
        wifiDirect = null
    }

    private fun showPane() {
        // Every component except the Wi-Fi Direct probe must exist. A click before onStart has
        // built them does nothing.
        val ctx = pluginContext ?: return
        val ui = uiService ?: return
        val tr = transport ?: return
        val bk = backup ?: return
        val id = identity ?: return
        val sy = sync ?: return
        val up = webAppUpdates ?: return
        val wd = wifiDirect
        // The host and pane are created on the first successful click and reused afterwards.
        val host = webAppHost ?: WebAppHost(ctx, tr, bk, id, sy, wd, up).also { webAppHost = it }
        val p = pane ?: PaneBuilder(host.webView)
            .setMetaValue(Pane.RELATIVE_LOCATION, Pane.Location.Default)
            .setMetaValue(Pane.PREFERRED_WIDTH_RATIO, 1.0)  // helskärm
            .setMetaValue(Pane.PREFERRED_HEIGHT_RATIO, 1.0)
            .build()
            .also { pane = it }
        // Idempotent visning — ett redan öppet fönster visas inte en gång till.
        if (!ui.isPaneVisible(p)) ui.showPane(p, null)
    }

    companion object {
        private const val TAG = "FjPlugin"
    }
}
