// Stand-in for the ATAK host: a toolbar item keeps its title, icon, identifier and listener.
package gov.tak.api.ui;

import gov.tak.api.commons.graphics.Bitmap;

public class ToolbarItem {
    private final String title;
    private final Bitmap icon;
    private final String identifier;
    private final ToolbarItemAdapter listener;

    private ToolbarItem(Builder builder) {
        title = builder.title;
        icon = builder.icon;
        identifier = builder.identifier;
        listener = builder.listener;
    }

    public String getTitle() { return title; }
    public Bitmap getIcon() { return icon; }
    public String getIdentifier() { return identifier; }
    public ToolbarItemAdapter getListener() { return listener; }

    public static class Builder {
        private final String title;
        private final Bitmap icon;
        private String identifier;
        private ToolbarItemAdapter listener;

        public Builder(String title, Bitmap icon) {
            this.title = title;
            this.icon = icon;
        }

        public Builder setListener(ToolbarItemAdapter listener) {
            this.listener = listener;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public ToolbarItem build() { return new ToolbarItem(this); }
    }
}
