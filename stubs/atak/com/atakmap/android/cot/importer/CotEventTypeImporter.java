// Stand-in for the ATAK host: an importer for the CoT event types it names.
package com.atakmap.android.cot.importer;

import android.os.Bundle;
import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CommsMapComponent;
import com.atakmap.coremap.cot.event.CotEvent;

public abstract class CotEventTypeImporter {
    private final MapView mapView;
    private final String[] types;

    protected CotEventTypeImporter(MapView mapView, String[] types) {
        this.mapView = mapView;
        this.types = types;
    }

    public MapView getMapView() { return mapView; }

    public boolean supports(String type) {
        for (String t : types) if (t.equals(type)) return true;
        return false;
    }

    public abstract CommsMapComponent.ImportResult importData(CotEvent event, Bundle extras);
}
