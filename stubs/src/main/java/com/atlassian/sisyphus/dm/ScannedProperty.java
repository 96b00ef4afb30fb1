// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus.dm;

public class ScannedProperty {
    private final String name;
    private final String value;

    public ScannedProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
