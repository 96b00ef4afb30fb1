/*
 * Defines how an archive matcher opens an attachment as a multi-entry stream and lists its
 * entries.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.ArchiveEntry;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;

import java.util.List;

public interface MultipleEntryArchiveStreamFactory {

    /**
     * The name of the configuration property that limits how many entries are scanned.
     */
    static final String PROPERTY_ATTACHMENT_MAX_ENTRY_COUNT = "maxNumberOfArchiveEntriesToScan";

    MultipleEntryArchiveStream createStream(final AttachmentScanItem scanItem) throws Exception;

    List<ArchiveEntry> getArchiveEntries(final AttachmentScanItem attachment);
}
