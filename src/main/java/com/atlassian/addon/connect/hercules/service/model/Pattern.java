/*
 * Immutable service-level copy of a stored HerculesPattern: its ids, page name, regular
 * expression, source id, URL and active flag. toPattern is the only construction path and copies
 * each field one for one. Equality and hashing use patternId alone, so a Set of these, like the
 * one the two context classes read, keeps one entry per patternId even when id or other fields
 * differ.
 */
package com.atlassian.addon.connect.hercules.service.model;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesPattern;

import java.util.Objects;

public class Pattern {

    private final Long id;
    private final String patternId;
    private final String pageName;
    private final String regex;
    private final String sourceId;
    private final String url;
    private final boolean active;

    private Pattern(Long id, String patternId, String pageName, String regex, String sourceId,
                    String url, boolean active) {
        this.id = id;
        this.patternId = patternId;
        this.pageName = pageName;
        this.regex = regex;
        this.sourceId = sourceId;
        this.url = url;
        this.active = active;
    }

    public Long getId() {
        return id;
    }

    public String getPatternId() {
        return patternId;
    }

    public String getPageName() {
        return pageName;
    }

    public String getRegex() {
        return regex;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Equal when the patternIds are equal, as for HerculesPattern, so a pattern matched in several items counts once.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass() && Objects.equals(patternId, ((Pattern) o).patternId));
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null patternId, which stays consistent with equals, where
        // two null patternIds are equal.
        return Objects.hashCode(patternId);
    }

    public static Pattern toPattern(HerculesPattern pattern) {

        return new Pattern(pattern.id,
                pattern.patternId,
                pattern.pageName,
                pattern.regex,
                pattern.sourceId,
                pattern.url,
                pattern.active);
    }
}
