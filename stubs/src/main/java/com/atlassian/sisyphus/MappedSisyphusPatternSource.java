// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Patterns keyed by id, in insertion order; subclasses fill regexMap. */
public class MappedSisyphusPatternSource implements SisyphusPatternSource {
    protected final Map<String, SisyphusPattern> regexMap = new LinkedHashMap<String, SisyphusPattern>();

    @Override
    public Iterator<SisyphusPattern> iterator() {
        return regexMap.values().iterator();
    }

    @Override
    public SisyphusPattern getPattern(String id) {
        return regexMap.get(id);
    }
}
