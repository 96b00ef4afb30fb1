/*
 * Reports whether any item in a scan list carries a given kind of detail: plugins, or property
 * sets under fixed title keys. Each check stops at the first matching item, and an empty list
 * gives false.
 */
package com.atlassian.addon.connect.hercules.util;

import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

public class PropertyInfoHelper
{
    /**
     * Returns true if any of the property scans have some addon details.
     *
     * @param scanItems  The list of scanned items to check.
     *
     * @return True if any of the property scans have some addon details.
     */
    public static boolean hasAddonDetails(final List<ScannedItem> scanItems)
    {
        return Iterables.any(scanItems, new Predicate<ScannedItem>()
        {
            @Override
            public boolean apply(final ScannedItem input)
            {
                // Every item must have a property scan result, because it is read without a null
                // check.
                return !input.getPropertyScanResult().getPlugins().isEmpty();
            }
        });
    }

    /**
     * The four title checks differ only in the title key they pass to hasPropertyInfo.
     */
    public static boolean hasInstanceDetails(final List<ScannedItem> scanItems)
    {
        return hasPropertyInfo(scanItems, "title.instanceinfo");
    }

    public static boolean hasJvmDetails(final List<ScannedItem> scanItems)
    {
        return hasPropertyInfo(scanItems, "title.jvm");
    }


    public static boolean hasServicesDetails(final List<ScannedItem> scanItems)
    {
        return hasPropertyInfo(scanItems, "title.services");
    }


    public static boolean hasUpgradeHistory(final List<ScannedItem> scanItems)
    {
        return hasPropertyInfo(scanItems, "title.upgrade.history");
    }

    private static boolean hasPropertyInfo(final List<ScannedItem> scanItems, final String title)
    {
        return Iterables.any(scanItems, new Predicate<ScannedItem>()
        {
            @Override
            public boolean apply(final ScannedItem input)
            {
                // Because Multimap.get returns an empty collection for a title with no sets, a
                // missing title counts as absent. For example, if the items hold only "title.jvm"
                // sets, hasUpgradeHistory is false and hasJvmDetails is true.
                return !input.getPropertyScanResult().getPropertySets().get(title).isEmpty();
            }
        });
    }
}
