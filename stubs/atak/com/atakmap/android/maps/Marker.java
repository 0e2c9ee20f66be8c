// Stand-in for the ATAK host: a map marker, here only the self marker's position.
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

public class Marker {
    private final GeoPoint point;

    public Marker(GeoPoint point) { this.point = point; }

    public GeoPoint getPoint() { return point; }
}
