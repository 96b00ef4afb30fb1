// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus.dm;

import java.util.List;

public class ScannedPropertySet {
    private final String title;
    private final List<ScannedProperty> properties;

    public ScannedPropertySet(String title, List<ScannedProperty> properties) {
        this.title = title;
        this.properties = properties;
    }

    public String getTitle() {
        return title;
    }

    public List<ScannedProperty> getProperties() {
        return properties;
    }
}
