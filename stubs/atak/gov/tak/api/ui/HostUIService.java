// Stand-in for the ATAK host: keeps the toolbar items and the panes shown, and lets the host
// click an item.
package gov.tak.api.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostUIService implements IHostUIService {
    private final List<ToolbarItem> toolbarItems = new CopyOnWriteArrayList<>();
    private final List<Pane> shownPanes = new CopyOnWriteArrayList<>();

    @Override
    public void addToolbarItem(ToolbarItem item) {
        if (!toolbarItems.contains(item)) toolbarItems.add(item);
    }

    @Override
    public void removeToolbarItem(ToolbarItem item) { toolbarItems.remove(item); }

    @Override
    public void showPane(Pane pane, Object listener) { shownPanes.add(pane); }

    @Override
    public boolean isPaneVisible(Pane pane) { return shownPanes.contains(pane); }

    public List<ToolbarItem> getToolbarItems() { return toolbarItems; }

    public List<Pane> getShownPanes() { return shownPanes; }

    /** The user taps the item: its listener's onClick runs. */
    public void click(ToolbarItem item) { item.getListener().onClick(item); }
}
