/*
 * A matcher bound to one scan item; match runs it and returns the result.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.ScanItem;

public interface HerculesPatternMatcher {

    ScanResult match();
    
    ScanItem getScanItem();
    
}
