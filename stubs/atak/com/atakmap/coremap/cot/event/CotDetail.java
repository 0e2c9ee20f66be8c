// Stand-in for the ATAK host: an element of a CoT event's detail tree.
package com.atakmap.coremap.cot.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CotDetail {
    private final String elementName;
    private final Map<String, String> attributes = new HashMap<>();
    private final List<CotDetail> children = new ArrayList<>();
    private String innerText;

    public CotDetail(String elementName) { this.elementName = elementName; }

    public String getElementName() { return elementName; }

    public void setAttribute(String name, String value) { attributes.put(name, value); }
    public String getAttribute(String name) { return attributes.get(name); }

    public void setInnerText(String text) { innerText = text; }
    public String getInnerText() { return innerText; }

    public void addChild(CotDetail child) { children.add(child); }

    public List<CotDetail> getChildren() { return children; }

    /** The first direct child with this element name, or null. */
    public CotDetail getChild(String name) {
        for (CotDetail child : children) {
            if (child.elementName.equals(name)) return child;
        }
        return null;
    }
}
