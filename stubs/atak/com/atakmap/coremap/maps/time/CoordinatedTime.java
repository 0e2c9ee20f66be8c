// Stand-in for the ATAK host: a point in time in milliseconds.
package com.atakmap.coremap.maps.time;

public class CoordinatedTime {
    private final long milliseconds;

    public CoordinatedTime() { this(System.currentTimeMillis()); }

    public CoordinatedTime(long milliseconds) { this.milliseconds = milliseconds; }

    public long getMilliseconds() { return milliseconds; }

    public CoordinatedTime addMinutes(int minutes) {
        return new CoordinatedTime(milliseconds + minutes * 60_000L);
    }
}
