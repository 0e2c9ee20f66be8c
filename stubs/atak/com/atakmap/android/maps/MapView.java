// Stand-in for the ATAK host: the map view carries ATAK's Activity as its context, this device's
// uid and callsign and the self marker. The last one constructed, or made current, is the one
// getMapView() and getDeviceUid() give.
package com.atakmap.android.maps;

import android.content.Context;

public class MapView {
    private static volatile MapView current;

    private final Context context;
    private final String deviceUid;
    private final String deviceCallsign;
    private final Marker selfMarker;

    public MapView(Context context, String deviceUid, String deviceCallsign, Marker selfMarker) {
        this.context = context;
        this.deviceUid = deviceUid;
        this.deviceCallsign = deviceCallsign;
        this.selfMarker = selfMarker;
        makeCurrent();
    }

    public void makeCurrent() { current = this; }

    public static MapView getMapView() { return current; }

    public static String getDeviceUid() { return current == null ? null : current.deviceUid; }

    public Context getContext() { return context; }
    public String getDeviceCallsign() { return deviceCallsign; }
    public Marker getSelfMarker() { return selfMarker; }
}
