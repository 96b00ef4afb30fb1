/*
 * Base class for attachment matcher factories that rejects oversized files before any subclass
 * work. createMatcher reads the size limit from the configuration and compares it with the item's
 * path length. A larger file gets an empty collection and a warning; anything else is passed to
 * doCreateMatcher, which subclasses implement.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.sisyphus.SisyphusPatternSource;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractAttachmentMatcherFactory implements AttachmentMatcherFactory {
    private final Configuration configuration;

    public AbstractAttachmentMatcherFactory(Configuration configuration) {
        this.configuration = configuration;
    }

    public Collection<HerculesPatternMatcher> createMatcher(SisyphusPatternSource patternSource, AttachmentScanItem scanItem) {

        long maxFileLength = getAttachmentMaxSizeLimit(configuration);

        // Items with no path skip the size check and go straight to doCreateMatcher. A length
        // exactly equal to the limit still passes, because only a strictly greater length is
        // rejected.
        if (scanItem.getPath() != null && scanItem.getPath().length() > maxFileLength) {
            Utils.LOGGER.warn("File " + scanItem.getFullName() + " [" + scanItem.getPath().length() + "] is too big for scanning.");
            return Collections.emptyList();
        }

        return doCreateMatcher(patternSource, scanItem);
    }

    /**
     * Static, so it needs no factory instance; the int limit is widened to long where
     * createMatcher compares it.
     */
    public static int getAttachmentMaxSizeLimit(final Configuration config) {
        return config.getAttachmentMaxSize();
    }

    public abstract Collection<HerculesPatternMatcher> doCreateMatcher(SisyphusPatternSource patternSource, AttachmentScanItem scanItem);
}
