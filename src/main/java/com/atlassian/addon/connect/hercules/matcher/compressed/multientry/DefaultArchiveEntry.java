package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

/**
 * An entry of an archive. The natural order puts the newest entries first, ties by name.
 */
public class DefaultArchiveEntry implements ArchiveEntry {

    private final String name;
    private final long size;
    private final long time;

    public DefaultArchiveEntry(String name, long size, long time) {
        this.name = name;
        this.size = size;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int compareTo(ArchiveEntry other) {
        int byTime = Long.compare(other.getTime(), time);
        return byTime != 0 ? byTime : name.compareTo(other.getName());
    }
}
