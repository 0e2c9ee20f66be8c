// Stand-in for the ATAK host: the host's toolbar and panes.
package gov.tak.api.ui;

public interface IHostUIService {
    void addToolbarItem(ToolbarItem item);

    void removeToolbarItem(ToolbarItem item);

    void showPane(Pane pane, Object listener);

    boolean isPaneVisible(Pane pane);
}
