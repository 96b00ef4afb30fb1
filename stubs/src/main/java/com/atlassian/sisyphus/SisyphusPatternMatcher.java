// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

public interface SisyphusPatternMatcher {

    /** Match sets keyed by pattern id, only for patterns found on at least one line. */
    Map<String, PatternMatchSet> match(BufferedReader reader) throws IOException, InterruptedException;
}
