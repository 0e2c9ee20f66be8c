// Stand-in for the ATAK host: a pane around a view, with the meta values set on it.
package gov.tak.api.ui;

import android.view.View;
import java.util.Map;

public class Pane {
    public static final String RELATIVE_LOCATION = "relativeLocation";
    public static final String PREFERRED_WIDTH_RATIO = "preferredWidthRatio";
    public static final String PREFERRED_HEIGHT_RATIO = "preferredHeightRatio";

    public enum Location { Default }

    private final View view;
    private final Map<String, Object> metaValues;

    Pane(View view, Map<String, Object> metaValues) {
        this.view = view;
        this.metaValues = metaValues;
    }

    public View getView() { return view; }

    public Object getMetaValue(String key) { return metaValues.get(key); }
}
