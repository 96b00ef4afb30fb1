/*
 * Records one scan's item, matches, property results and elapsed time as given, and stamps its own
 * creation time. The one-argument constructor builds an empty result with zero elapsed time.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.PropertyScanResult;
import com.atlassian.sisyphus.PatternMatchSet;
import com.google.common.collect.Lists;

import java.util.Date;

public class DefaultScanResult implements ScanResult {

    /**
     * Stored as passed, not copied, so the caller and this result share the same collections.
     */
    private final Iterable<PatternMatchSet> matches;

    private final Iterable<PropertyScanResult> properties;

    private final long elapsedTime;

    private final ScanItem scanItem;

    private final Date time;

    public DefaultScanResult(ScanItem scanItem) {
        this(scanItem, Lists.<PatternMatchSet>newArrayList(), Lists.<PropertyScanResult>newArrayList(), 0);
    }

    public DefaultScanResult(ScanItem scanItem, Iterable<PatternMatchSet> matches, Iterable<PropertyScanResult> properties, long elapsedTime) {
        this.scanItem = scanItem;
        this.matches = matches;
        this.properties = properties;
        this.elapsedTime = elapsedTime;
        // The timestamp is taken when the result object is built, after scanning, so the scan
        // began about elapsedTime earlier.
        this.time = new Date();
    }

    public Iterable<PatternMatchSet> getMatches() {
        return matches;
    }

    public Iterable<PropertyScanResult> getPropertyResults() {
        return properties;
    }

    public long getTimeTaken() {
        return elapsedTime;
    }

    public ScanItem getScanItem() {
        return scanItem;
    }

    public Date getTime() {
        return time;
    }
}
