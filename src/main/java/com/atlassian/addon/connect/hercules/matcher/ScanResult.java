/*
 * Read-only view of one scan: the item, pattern matches, property results, time taken and when the
 * result was made.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.PropertyScanResult;
import com.atlassian.sisyphus.PatternMatchSet;

import java.util.Date;

public interface ScanResult {

    ScanItem getScanItem();

    Iterable<PatternMatchSet> getMatches();

    Iterable<PropertyScanResult> getPropertyResults();

    long getTimeTaken();

    Date getTime();
}
