/*
 * Immutable record of one plugin's scan details plus its compatibility verdict. It can be built
 * field by field, or from a PluginData record whose user-installed flag arrives as text and
 * becomes a boolean. The getters only return the stored values.
 */
package com.atlassian.addon.connect.hercules.service.model.sisyphus;

import com.atlassian.sisyphus.plugin.compatiblity.PluginData;

public class PluginInfo
{
    private final String name;
    private final String version;
    private final String vendor;
    private final String vendorUrl;
    private final String key;
    private final Compatibility compatibility;
    private final boolean userInstalled;

    public PluginInfo(final String name, final String version, final String vendor, final String vendorUrl, final String key, final Compatibility compatibility, final boolean userInstalled)
    {
        this.name = name;
        this.version = version;
        this.vendor = vendor;
        this.vendorUrl = vendorUrl;
        this.key = key;
        this.compatibility = compatibility;
        this.userInstalled = userInstalled;
    }
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so null, "yes" or "1"
     * all leave the plugin marked as not user-installed.
     */
    public PluginInfo(final PluginData pluginData, final Compatibility compatibility)
    {
        this(
                pluginData.getPluginName(),
                pluginData.getPluginVersion(),
                pluginData.getPluginVendor(),
                pluginData.getPluginVendorUrl(),
                pluginData.getPluginKey(),
                compatibility,
                Boolean.parseBoolean(pluginData.getPluginUserInstalled())
        );
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getVendor()
    {
        return vendor;
    }

    public String getVendorUrl()
    {
        return vendorUrl;
    }

    public String getKey()
    {
        return key;
    }

    public Compatibility getCompatibility()
    {
        return compatibility;
    }

    public boolean isUserInstalled()
    {
        return userInstalled;
    }
}
