// Stand-in for the ATAK host: builds a pane around a view.
package gov.tak.api.ui;

import android.view.View;
import java.util.HashMap;
import java.util.Map;

public class PaneBuilder {
    private final View view;
    private final Map<String, Object> metaValues = new HashMap<>();

    public PaneBuilder(View view) { this.view = view; }

    public PaneBuilder setMetaValue(String key, Object value) {
        metaValues.put(key, value);
        return this;
    }

    public Pane build() { return new Pane(view, metaValues); }
}
