/*
 * Describes an attachment, or one entry inside an archive attachment, as an item to scan. The
 * entry constructor copies the issue and attachment from an existing item, so both report the same
 * file path and parent ID and differ only in name.
 */
package com.atlassian.addon.connect.hercules.scanitem;

import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.ArchiveEntry;

import java.io.File;

/**
 * Represents a candidate file to get run through some matcher
 */
public class AttachmentScanItem extends AbstractScanItem {

    private Attachment attachment;
    private final ArchiveEntry archiveEntry;

    public AttachmentScanItem(Issue issue, Attachment attachment) {
        super(issue.getKey(), issue.getId(), attachment.getFilename());
        this.attachment = attachment;
        this.archiveEntry = null;
    }

    /**
     * Derives an item for an archive entry: its name becomes the entry name, while the issue key,
     * issue ID and attachment come from the enclosing item.
     */
    public AttachmentScanItem(AttachmentScanItem attachmentScanItem, ArchiveEntry archiveEntry) {
        super(attachmentScanItem.getIssueKey(), attachmentScanItem.getIssueID(),  archiveEntry.getName());
        this.attachment = attachmentScanItem.getAttachment();
        this.archiveEntry = archiveEntry;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public Long getParentID() {
        return attachment.getId();
    }

    public String getFullName() {
        // For an entry named "a/b.txt" inside "logs.zip" this gives "logs.zip (/a/b.txt)"; a plain
        // attachment gives just its filename.
        return archiveEntry == null ? attachment.getFilename() : attachment.getFilename() + " (/" + getName() + ")";
    }

    /** @return the file name of the attachment **/
    public String getFileName() {
        return attachment.getFilename();
    }

    public File getPath() {
        return attachment.getFile();
    }

}
