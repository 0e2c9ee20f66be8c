// Stand-in for the ATAK host: the point of a CoT event.
package com.atakmap.coremap.cot.event;

import com.atakmap.coremap.maps.coords.GeoPoint;

public class CotPoint {
    public static final CotPoint ZERO = new CotPoint(0, 0);

    private final double lat;
    private final double lon;

    public CotPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public CotPoint(GeoPoint point) { this(point.getLatitude(), point.getLongitude()); }

    public double getLat() { return lat; }
    public double getLon() { return lon; }
}
