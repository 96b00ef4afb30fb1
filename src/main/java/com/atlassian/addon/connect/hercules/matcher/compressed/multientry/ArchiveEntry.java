/*
 * Name, size and time of one archive member; entries are sortable.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

public interface ArchiveEntry extends Comparable<ArchiveEntry> {
    String getName();
    long getSize();
    long getTime();
}
