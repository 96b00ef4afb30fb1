// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus.plugin.compatiblity;

public class PluginData {
    private final String pluginKey;
    private final String pluginName;
    private final String pluginVersion;
    private final String pluginVendor;
    private final String pluginVendorUrl;
    private final String pluginUserInstalled;

    public PluginData(String pluginKey, String pluginName, String pluginVersion, String pluginVendor,
                      String pluginVendorUrl, String pluginUserInstalled) {
        this.pluginKey = pluginKey;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.pluginVendor = pluginVendor;
        this.pluginVendorUrl = pluginVendorUrl;
        this.pluginUserInstalled = pluginUserInstalled;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getPluginVendor() {
        return pluginVendor;
    }

    public String getPluginVendorUrl() {
        return pluginVendorUrl;
    }

    public String getPluginUserInstalled() {
        return pluginUserInstalled;
    }
}
