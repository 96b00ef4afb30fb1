// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus.dm;

import java.util.Date;
import java.util.List;

public class PropScanResult {
    private final Date scannedDate;
    private final List<ScannedPropertySet> scannedProperties;
    private final List<ScannedPlugin> plugins;

    public PropScanResult(Date scannedDate, List<ScannedPropertySet> scannedProperties, List<ScannedPlugin> plugins) {
        this.scannedDate = scannedDate;
        this.scannedProperties = scannedProperties;
        this.plugins = plugins;
    }

    public Date getScannedDate() {
        return scannedDate;
    }

    public List<ScannedPropertySet> getScannedProperties() {
        return scannedProperties;
    }

    public List<ScannedPlugin> getPlugins() {
        return plugins;
    }
}
