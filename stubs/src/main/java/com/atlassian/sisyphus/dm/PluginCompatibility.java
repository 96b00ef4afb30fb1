// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus.dm;

public enum PluginCompatibility {
    COMPATIBLE,
    IGNORED,
    INVALID_PRODUCT,
    NOT_COMPATIBLE,
    PLUGIN_NOT_FOUND_MPAC
}
