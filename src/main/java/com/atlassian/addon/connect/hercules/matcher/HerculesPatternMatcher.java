package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.ScanItem;

import play.core.enhancers.PropertiesEnhancer;

/**
 * getScanItem reports the item the matcher was built for.
 */
@PropertiesEnhancer.GeneratedAccessor
public interface HerculesPatternMatcher {

    ScanResult match();
    
    ScanItem getScanItem();
    
}
