/*
 * Turns a multi-entry archive into one matcher per eligible member. getArchiveEntries opens a
 * stream from createStream, reads every entry and drops ignorable names. createMatcher then sorts
 * those entries, skips non-text or badly sized ones, and stops once the configured entry count is
 * reached. Each resulting ArchiveEntryMatcher keeps this factory as its stream source and reopens
 * the archive when it is matched.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

import com.atlassian.addon.connect.hercules.matcher.AbstractAttachmentMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.AttachmentMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.DefaultHerculesPatternMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.HerculesPatternMatcher;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStreamFactory;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An abstract archive matcher
 */
public abstract class ArchiveEntryMatcherFactory implements MultipleEntryArchiveStreamFactory, AttachmentMatcherFactory {

    /**
     * Read in createMatcher for both the per-entry size limit and the entry count limit.
     */
    protected final Configuration configuration;
    private final SisyphusPropertyMatcher propertyMatcher;

    public ArchiveEntryMatcherFactory(Configuration configuration, SisyphusPropertyMatcher propertyMatcher) {
        this.configuration = configuration;
        this.propertyMatcher = propertyMatcher;
    }

    @Override
    public Collection<HerculesPatternMatcher> createMatcher(SisyphusPatternSource patternSource, AttachmentScanItem scanItem) {
        List<ArchiveEntry> entries = getArchiveEntries(scanItem);
        // An unreadable archive also lands here, because getArchiveEntries turns any failure into
        // an empty list.
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        // Sorting uses ArchiveEntry's own compareTo before the count cap is applied, so that order
        // decides which members fit under the cap.
        Collections.sort(entries);
        List<HerculesPatternMatcher> list = new ArrayList<HerculesPatternMatcher>();
        long maxEntrySize = AbstractAttachmentMatcherFactory.getAttachmentMaxSizeLimit(configuration);
        // For example, 50 members with a configured limit of 20 give 20 and trigger the warning,
        // while 5 members with the same limit give 5 and no warning.
        int maxEntryCount = Math.min(entries.size(), configuration.getArchiveMaxEntryCount());
        if (maxEntryCount < entries.size()) {
            Utils.LOGGER.warn("Archive " + scanItem.getName() +" for issue "+ scanItem.getIssueKey() + " contains too many [" + entries.size() +"] entries. Only " + maxEntryCount + " of the latest ones will be scanned." );
        }
        for (ArchiveEntry archiveEntry : entries) {
            if (!DefaultHerculesPatternMatcherFactory.isTextFileType(archiveEntry.getName())) {
                if (Utils.LOGGER.isDebugEnabled()) {
                    Utils.LOGGER.debug("File " + archiveEntry.getName() + " is UNSUPPORTED type");
                }
                continue;
            }
            // A size of zero or less counts as invalid, and a size above the attachment size limit
            // is too big. Skipped members do not use up the count.
            if (archiveEntry.getSize() <= 0 || archiveEntry.getSize() > maxEntrySize) {
                Utils.LOGGER.warn("File " + archiveEntry.getName() + " in "+ scanItem.getName()
                        + " [" + archiveEntry.getSize() +"] is invalid or too big for scanning.");
                continue;
            }
            // ArchiveEntryMatcher later locates the member by comparing this item's name with the
            // names of the archive entries.
            AttachmentScanItem archiveItem = new AttachmentScanItem(scanItem, archiveEntry);
            list.add(new ArchiveEntryMatcher(propertyMatcher, archiveItem, patternSource, this));
            // Counts down only for accepted members. With a count of 20, the loop stops right
            // after the twentieth matcher is added, even if later members would qualify.
            if (--maxEntryCount == 0) {
                break;
            }

        }
        return list;
    }

    @Override
    public List<ArchiveEntry> getArchiveEntries(AttachmentScanItem scanItem) {
        List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
        try {
            MultipleEntryArchiveStream stream = createStream(scanItem);
            try {
                ArchiveEntry entry;
                // Walks the archive to its end, dropping names that
                // DefaultHerculesPatternMatcherFactory marks as ignorable.
                while ((entry = stream.getNextEntry(true)) != null) {
                    if (DefaultHerculesPatternMatcherFactory.isIgnorableFile(entry.getName())) {
                        continue;
                    }
                    entries.add(entry);
                }
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                    Utils.LOGGER.warn("Unknown exception closing reader.", e);
                }
            }
        } catch (FileNotFoundException e) {
            Utils.LOGGER.error("File " + scanItem.getFullName() + " is not found.");
            return Collections.emptyList();
        } catch (Exception e) {
            // Any failure is logged with its stack trace and becomes an empty list, which
            // createMatcher treats as nothing to scan.
            Utils.LOGGER.error("File " + scanItem.getFullName() + " could not be read: " + e.getMessage(), e);
            return Collections.emptyList();
        }
        return entries;
    }

}
