// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

public interface SisyphusPatternSource extends Iterable<SisyphusPattern> {

    /** The pattern with this id, or null when there is none. */
    SisyphusPattern getPattern(String id);
}
