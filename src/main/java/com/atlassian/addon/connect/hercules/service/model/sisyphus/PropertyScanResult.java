/*
 * Turns a raw scan result into the app's own form. Property sets become title-keyed maps of name
 * to value, and plugins become PluginInfo objects with the local Compatibility value.
 * toPropertyScanResult builds both collections and hands them to the constructor, which copies
 * them into its own collections. The getters return those internal collections directly, so a
 * caller that changes them changes this result.
 */
package com.atlassian.addon.connect.hercules.service.model.sisyphus;

import com.atlassian.sisyphus.dm.PluginCompatibility;
import com.atlassian.sisyphus.dm.PropScanResult;
import com.atlassian.sisyphus.dm.ScannedPlugin;
import com.atlassian.sisyphus.dm.ScannedProperty;
import com.atlassian.sisyphus.dm.ScannedPropertySet;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Represents the result of a property scan.
 */
public class PropertyScanResult
{
    private final Date scannedDate;
    /**
     * A multimap, because several property sets can share one title; ArrayListMultimap keeps every
     * set under that title in insertion order. get on an absent title returns an empty collection,
     * not null.
     */
    private final Multimap<String,Map<String,String>> propertySets = ArrayListMultimap.create();
    private final List<PluginInfo> plugins = Lists.newArrayList();

    public PropertyScanResult(final Date scannedDate, final Multimap<String, Map<String, String>> propertySets, final List<PluginInfo> plugins)
    {
        this.scannedDate = scannedDate;
        // Copying here means later changes to the caller's multimap or list do not show in this
        // result.
        this.propertySets.putAll(propertySets);
        this.plugins.addAll(plugins);
    }

    public Date getScannedDate()
    {
        return scannedDate;
    }

    public Multimap<String, Map<String, String>> getPropertySets()
    {
        return propertySets;
    }

    public List<PluginInfo> getPlugins()
    {
        return plugins;
    }

    public static PropertyScanResult toPropertyScanResult(final PropScanResult input)
    {
        Multimap<String, Map<String, String>> properties = ArrayListMultimap.create();
        for (final ScannedPropertySet scannedPropertySet : input.getScannedProperties())
        {
            // A property name repeated within one set keeps only its last value, because
            // HashMap.put replaces the earlier entry.
            Map<String, String> props = Maps.newHashMap();
            for (final ScannedProperty scannedProperty : scannedPropertySet.getProperties())
            {
                props.put(scannedProperty.getName(), scannedProperty.getValue());
            }
            // Two sets with the same title stay as two separate maps under that title; they are
            // not merged.
            properties.put(scannedPropertySet.getTitle(), props);
        }

        List<PluginInfo> pluginInfos = Lists.newArrayList();
        for (ScannedPlugin sp : input.getPlugins())
        {
            // IGNORED is the starting value, so a source value that matches none of the branches
            // below, including null, ends up as IGNORED.
            Compatibility compat = Compatibility.IGNORED;
            if (sp.getCompatibility() == PluginCompatibility.COMPATIBLE)
            {
                compat = Compatibility.COMPATIBLE;
            }
            else if (sp.getCompatibility() == PluginCompatibility.IGNORED)
            {
                compat = Compatibility.IGNORED;
            }
            else if (sp.getCompatibility() == PluginCompatibility.INVALID_PRODUCT)
            {
                compat = Compatibility.INVALID_PRODUCT;
            }
            else if (sp.getCompatibility() == PluginCompatibility.NOT_COMPATIBLE)
            {
                compat = Compatibility.NOT_COMPATIBLE;
            }
            else if (sp.getCompatibility() == PluginCompatibility.PLUGIN_NOT_FOUND_MPAC)
            {
                compat = Compatibility.PLUGIN_NOT_FOUND_MPAC;
            }
            // The user-installed text is parsed as in PluginInfo: only "true", in any case, gives
            // true.
            pluginInfos.add(new PluginInfo(sp.getName(), sp.getVersion(), sp.getVendor(), sp.getVendorUrl(), sp.getKey(), compat, Boolean.parseBoolean(sp.getUserInstalled())));
        }
        return new PropertyScanResult(input.getScannedDate(), properties, pluginInfos);
    }
}
