// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Joins several sources: iterates them in the order added; getPattern returns the first found. */
public class SisyphusPatternSourceDecorator implements SisyphusPatternSource {
    private final List<SisyphusPatternSource> sources = new CopyOnWriteArrayList<SisyphusPatternSource>();

    public SisyphusPatternSourceDecorator() {
    }

    public void add(SisyphusPatternSource source) {
        sources.add(source);
    }

    @Override
    public Iterator<SisyphusPattern> iterator() {
        return Iterables.concat(sources).iterator();
    }

    @Override
    public SisyphusPattern getPattern(String id) {
        for (SisyphusPatternSource source : sources) {
            SisyphusPattern pattern = source.getPattern(id);
            if (pattern != null) {
                return pattern;
            }
        }
        return null;
    }
}
