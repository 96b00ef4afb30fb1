/*
 * Maps a plugin's compatibility to display values: whether it counts as a problem, the AUI lozenge
 * CSS classes, and the label text. Each method switches on the same enum, so a null compatibility
 * throws NullPointerException.
 */
package com.atlassian.addon.connect.hercules.util;

import com.atlassian.addon.connect.hercules.service.model.sisyphus.PluginInfo;

public class PluginInfoHelper
{
    /**
     * NOT_COMPATIBLE, INVALID_PRODUCT and PLUGIN_NOT_FOUND_MPAC count as problems. COMPATIBLE and
     * IGNORED fall out of the switch and give false.
     */
    public static boolean isNotCompatible(PluginInfo pluginInfo)
    {
        switch (pluginInfo.getCompatibility())
        {
            case NOT_COMPATIBLE:
            case INVALID_PRODUCT:
            case PLUGIN_NOT_FOUND_MPAC:
                return true;
        }
        return false;
    }

    public static String getAuiLozenge(PluginInfo pluginInfo)
    {
        switch (pluginInfo.getCompatibility())
        {
            case NOT_COMPATIBLE:
                return "aui-lozenge aui-lozenge-error";
            case INVALID_PRODUCT:
                return "aui-lozenge aui-lozenge-error";
            case PLUGIN_NOT_FOUND_MPAC:
                return "aui-lozenge aui-lozenge-current";
            case COMPATIBLE:
                return "aui-lozenge aui-lozenge-success";
        }
        // IGNORED has no case above, so it gets this subtle default style.
        return "aui-lozenge aui-lozenge-subtle aui-lozenge-default";
    }

    public static String getAuiLozengeText(PluginInfo pluginInfo)
    {
        switch (pluginInfo.getCompatibility())
        {
            case NOT_COMPATIBLE:
                return "NOT COMPATIBLE";
            case INVALID_PRODUCT:
                return "INVALID PRODUCT";
            case PLUGIN_NOT_FOUND_MPAC:
                return "NOT IN MARKETPLACE";
            case COMPATIBLE:
                return "COMPATIBLE";
            case IGNORED:
                return "IGNORED";
        }
        // With all five current constants returning above, this is reached only if the enum gains
        // a constant not listed here.
        return "UNKNOWN";
    }
}
