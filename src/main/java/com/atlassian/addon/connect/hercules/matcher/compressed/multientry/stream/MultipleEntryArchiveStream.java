/*
 * Defines a forward-only cursor over archive entries: getNextEntry moves to the next entry, and
 * getEntryReader reads that entry's content.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.ArchiveEntry;

import java.io.IOException;
import java.io.Reader;

public interface MultipleEntryArchiveStream
{
    Reader getEntryReader() throws IOException, InterruptedException;

    void close() throws IOException;

    /**
     * Returns null once there are no more entries.
     */
    ArchiveEntry getNextEntry(boolean calculateSize);


}
