/*
 * Immutable view of a stored pattern source: its id, the URL it names, the last refresh time, its
 * converted patterns and an active-pattern count. toPatternSource builds it from a
 * HerculesPatternSource and converts every stored pattern eagerly into a new list, so later reads
 * of getPatterns do not go back to the stored entity's collection.
 */
package com.atlassian.addon.connect.hercules.service.model;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesPattern;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPatternSource;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class PatternSource {

    private final Long id;
    private final String patternSourceURL;
    private final Date lastRefreshed;
    private final List<Pattern> patterns;
    private final int activePatternCount;

    private PatternSource(Long id, String patternSourceURL, Date lastRefreshed, List<Pattern> patterns, int activePatternCount) {
        this.id = id;
        this.patternSourceURL = patternSourceURL;
        this.lastRefreshed = lastRefreshed;
        this.patterns = patterns;
        this.activePatternCount = activePatternCount;
    }

    public Long getId() {
        return id;
    }

    public String getPatternSourceURL() {
        return patternSourceURL;
    }

    public Date getLastRefreshed() {
        return lastRefreshed;
    }

    public List<Pattern> getPatterns() {
        return patterns;
    }

    public int getActivePatternCount() {
        return activePatternCount;
    }

    public static PatternSource toPatternSource(HerculesPatternSource patternSource) {
        // Lists.newArrayList forces the lazy transform at once. The patterns keep the order in
        // which the stored collection iterates.
        ArrayList<Pattern> patterns = Lists.newArrayList(Iterables.transform(patternSource.patterns, new Function<HerculesPattern, Pattern>() {
            @Nullable
            @Override
            public Pattern apply(@Nullable HerculesPattern input) {
                return Pattern.toPattern(input);
            }
        }));

        // The active count is taken from the stored entity's getActivePatternCount, not counted
        // from the list built above.
        return new PatternSource(patternSource.id,
                patternSource.patternSourceURL,
                patternSource.lastRefreshed,
                patterns,
                patternSource.getActivePatternCount());
    }
}
