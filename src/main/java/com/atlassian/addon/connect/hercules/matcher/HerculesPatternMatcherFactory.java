/*
 * Builds matchers for scan items and reports which attachment types exist, which are enabled, and
 * which factory claims a given attachment.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.sisyphus.SisyphusPatternSource;

import java.util.Set;

public interface HerculesPatternMatcherFactory {

    public Iterable<HerculesPatternMatcher> createMatcher(SisyphusPatternSource patternSource, ScanItem scanItem);

    public Set<String> getAvailableMatcherTypes();

    boolean isTypeSupported(String type);
    
    AttachmentMatcherFactory getMatcherFactory(AttachmentScanItem scanItem);

}
