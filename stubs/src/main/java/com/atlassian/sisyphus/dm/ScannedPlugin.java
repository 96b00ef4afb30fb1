// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus.dm;

import com.atlassian.sisyphus.plugin.compatiblity.PluginData;

public class ScannedPlugin {
    private final PluginData data;
    private final PluginCompatibility compatibility;

    public ScannedPlugin(PluginData data, PluginCompatibility compatibility) {
        this.data = data;
        this.compatibility = compatibility;
    }

    public String getName() {
        return data.getPluginName();
    }

    public String getVersion() {
        return data.getPluginVersion();
    }

    public String getVendor() {
        return data.getPluginVendor();
    }

    public String getVendorUrl() {
        return data.getPluginVendorUrl();
    }

    public String getKey() {
        return data.getPluginKey();
    }

    public PluginCompatibility getCompatibility() {
        return compatibility;
    }

    /** The userInstalled attribute text as it was, e.g. "true"; null when absent. */
    public String getUserInstalled() {
        return data.getPluginUserInstalled();
    }
}
