// Stand-in for the ATAK host: a CoT event keeps what is set on it.
package com.atakmap.coremap.cot.event;

import com.atakmap.coremap.maps.time.CoordinatedTime;

public class CotEvent {
    private String version;
    private String type;
    private String uid;
    private String how;
    private CoordinatedTime time;
    private CoordinatedTime start;
    private CoordinatedTime stale;
    private CotPoint point;
    private CotDetail detail;

    public void setVersion(String version) { this.version = version; }
    public void setType(String type) { this.type = type; }
    public void setUID(String uid) { this.uid = uid; }
    public void setHow(String how) { this.how = how; }
    public void setTime(CoordinatedTime time) { this.time = time; }
    public void setStart(CoordinatedTime start) { this.start = start; }
    public void setStale(CoordinatedTime stale) { this.stale = stale; }
    public void setPoint(CotPoint point) { this.point = point; }
    public void setDetail(CotDetail detail) { this.detail = detail; }

    public String getType() { return type; }
    public String getUID() { return uid; }
    public CotPoint getPoint() { return point; }
    public CotDetail getDetail() { return detail; }

    public boolean isValid() {
        return uid != null && !uid.isEmpty() && type != null && !type.isEmpty()
            && time != null && start != null && stale != null && point != null;
    }

    /** Searches the whole detail tree for the first element with this name. */
    public CotDetail findDetail(String name) { return find(detail, name); }

    private static CotDetail find(CotDetail node, String name) {
        if (node == null) return null;
        if (node.getElementName().equals(name)) return node;
        for (CotDetail child : node.getChildren()) {
            CotDetail found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
