// Stand-in for the ATAK host: gives a plug-in its own context.
package com.atak.plugins.impl;

import android.content.Context;

public class PluginContextProvider {
    private final Context pluginContext;

    public PluginContextProvider(Context pluginContext) {
        this.pluginContext = pluginContext;
    }

    public Context getPluginContext() {
        return pluginContext;
    }
}
