/*
 * Holds two limits fixed at construction, a maximum attachment size and a maximum archive entry
 * count. No range checks are made, so zero or negative values pass through unchanged.
 */
package com.atlassian.addon.connect.hercules.service.model;

public class Configuration {

    private final int attachmentMaxSize;
    private final int archiveMaxEntryCount;

    public Configuration(int attachmentMaxSize, int archiveMaxEntryCount) {
        this.attachmentMaxSize = attachmentMaxSize;
        this.archiveMaxEntryCount = archiveMaxEntryCount;
    }

    public int getAttachmentMaxSize() {
        return attachmentMaxSize;
    }

    public int getArchiveMaxEntryCount() {
        return archiveMaxEntryCount;
    }
}
