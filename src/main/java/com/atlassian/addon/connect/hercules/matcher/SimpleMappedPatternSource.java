/*
 * Pattern source filled at construction by copying a caller's map into the inherited regexMap;
 * later changes to that map are not seen.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.sisyphus.MappedSisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPattern;

import java.util.Map;

public class SimpleMappedPatternSource extends MappedSisyphusPatternSource {

    public SimpleMappedPatternSource(final Map<String, SisyphusPattern> patterns) {
        regexMap.putAll(patterns);
    }
}
