/*
 * Scans one member of a multi-entry archive. Each match() call opens the archive anew through the
 * stream factory and walks the entries until one's name equals this item's name. That entry's
 * reader then goes through the parent's property or pattern path. A non-text name, a member that
 * is never found, or any error while opening or reading ends in a result built from the scan item
 * alone.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

import com.atlassian.addon.connect.hercules.matcher.DefaultHerculesPatternMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.DefaultScanResult;
import com.atlassian.addon.connect.hercules.matcher.ScanResult;
import com.atlassian.addon.connect.hercules.matcher.TextAttachmentMatcher;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStreamFactory;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.io.BufferedReader;
import java.io.FileNotFoundException;

/**
 * Entry Matcher
 */
public class ArchiveEntryMatcher extends TextAttachmentMatcher {

    /**
     * Source of a fresh stream over the whole archive on every match(); ArchiveEntryMatcherFactory
     * passes itself here.
     */
    private final MultipleEntryArchiveStreamFactory factory;

    public ArchiveEntryMatcher(SisyphusPropertyMatcher propertyMatcher, AttachmentScanItem scanItem,
                                         SisyphusPatternSource patternSource, MultipleEntryArchiveStreamFactory factory) {
        super(propertyMatcher, scanItem, patternSource);
        this.factory = factory;
    }

    @Override
    public ScanResult match() {
        AttachmentScanItem entryItem = getScanItem();
        // Repeats the text-type filter that ArchiveEntryMatcherFactory applies, so a non-text item
        // returns before the archive is opened.
        if (!DefaultHerculesPatternMatcherFactory.isTextFileType(entryItem.getName())) {
            if (Utils.LOGGER.isDebugEnabled()) {
                Utils.LOGGER.debug("File " + entryItem.getName() + " is UNSUPPORTED type");
            }
            return new DefaultScanResult(scanItem);
        }
        try {
            MultipleEntryArchiveStream stream = factory.createStream(entryItem);
            try {
                ArchiveEntry archiveEntry;
                // A sequential search: the first entry whose name equals the item's name is
                // scanned and returned. Any later entry with the same name is never reached.
                while ((archiveEntry = stream.getNextEntry(false)) != null) {
                    if (!archiveEntry.getName().equals(entryItem.getName())) {
                        continue;
                    }
                    BufferedReader reader = new BufferedReader(stream.getEntryReader());
                    try {
                        Utils.LOGGER.debug("Entry - " + entryItem.getName());
                        // Unlike the parent there is no null check. The name was already passed to
                        // isTextFileType above.
                        if (entryItem.getName().endsWith(APPLICATION_PROPERTIES)) {
                            return matchForProperties(reader);
                        } else {
                            return matchForPatterns(reader);
                        }
                    } finally {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            Utils.LOGGER.warn("Unknown exception closing reader.", e);
                        }
                    }
                }
            } finally {
                try {
                    // Runs after the entry reader's own finally, so the reader is closed before
                    // the archive stream.
                    stream.close();
                } catch (Exception e) {
                    Utils.LOGGER.warn("Unknown exception closing reader.", e);
                }
            }
        } catch (FileNotFoundException e) {
            Utils.LOGGER.warn("File " + entryItem.getFullName() + " is not found.");
        } catch (Exception e) {
            Utils.LOGGER.warn("File " + entryItem.getFullName() + " could not be read: " + e.getMessage());
        }
        // Reached when no entry matched the item's name or when opening or reading failed.
        return new DefaultScanResult(scanItem);
    }
}
