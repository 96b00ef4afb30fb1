/*
 * Base class for matchers bound to one scan item. The constructor builds a
 * DefaultSisyphusPatternMatcher from the pattern source. Subclasses call match(reader) to run it
 * over buffered text and get results keyed by string.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.sisyphus.DefaultSisyphusPatternMatcher;
import com.atlassian.sisyphus.PatternMatchSet;
import com.atlassian.sisyphus.SisyphusPatternMatcher;
import com.atlassian.sisyphus.SisyphusPatternSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

public abstract class AbstractHerculesPatternMatcher<S extends ScanItem> implements HerculesPatternMatcher {

    protected final S scanItem;

    protected final SisyphusPatternSource patternSource;

    protected final SisyphusPatternMatcher matcher;

    public AbstractHerculesPatternMatcher(S scanItem, SisyphusPatternSource patternSource) {
        this.scanItem = scanItem;
        this.patternSource = patternSource;
        // One matcher per instance, built at construction, so each object stays tied to the
        // pattern source it was created with.
        this.matcher = new DefaultSisyphusPatternMatcher(patternSource);
    }

    /**
     * Logs an InterruptedException from the matcher and rethrows it wrapped in a RuntimeException,
     * so callers only declare IOException.
     */
    protected Map<String, PatternMatchSet> match(BufferedReader reader) throws IOException {
        try {
            return matcher.match(reader);
        } catch (InterruptedException e) {
            Utils.LOGGER.error("Interrupted matcher", e);
            throw new RuntimeException(e);
        }
    }

    public S getScanItem() {
        return scanItem;
    }
}
