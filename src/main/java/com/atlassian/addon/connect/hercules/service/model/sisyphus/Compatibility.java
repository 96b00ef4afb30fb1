package com.atlassian.addon.connect.hercules.service.model.sisyphus;

/**
 * Compatibility of one scanned plugin; constant names mirror PluginCompatibility one to one.
 */
public enum Compatibility
{
    INVALID_PRODUCT,
    NOT_COMPATIBLE,
    PLUGIN_NOT_FOUND_MPAC,
    COMPATIBLE,

    /**
     * Plugins that should be ignored by Hercules.
     */
    IGNORED
}
