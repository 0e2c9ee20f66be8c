// Stand-in for the ATAK host: the listener of a toolbar item.
package gov.tak.api.ui;

public abstract class ToolbarItemAdapter {
    public void onClick(ToolbarItem item) {
    }
}
