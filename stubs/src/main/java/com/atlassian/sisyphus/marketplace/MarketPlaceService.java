// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus.marketplace;

import com.atlassian.sisyphus.dm.PluginCompatibility;
import com.atlassian.sisyphus.plugin.compatiblity.PluginData;

public interface MarketPlaceService {

    PluginCompatibility getCompatibility(PluginData plugin, String productVersion);
}
