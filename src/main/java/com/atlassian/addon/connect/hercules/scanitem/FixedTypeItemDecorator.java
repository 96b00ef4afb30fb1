package com.atlassian.addon.connect.hercules.scanitem;

import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;

/**
 *
 * A wrapper which ensures a specific matcher factory type is created, the matcher matching strategy is not followed
 * Can also wrap an AttachmentScanItem to set a new factory type to the AttachmentScanItem.
 */
public class FixedTypeItemDecorator implements ScanItem {

    private final AttachmentScanItem scanItem;
    private final String factoryType;

    /**
     * Wraps an attachment item so that it is handled by the given factory type, whatever type the
     * matcher strategy would otherwise pick.
     */
    public FixedTypeItemDecorator(AttachmentScanItem scanItem, String factoryType) {
        this.scanItem = scanItem;
        this.factoryType = factoryType;
    }

    public FixedTypeItemDecorator(Issue issue, Attachment attachment, String matcherType) {
        this(new AttachmentScanItem(issue, attachment), matcherType);
    }

    @Override
    public Long getParentID() {
        return scanItem.getParentID();
    }

    @Override
    public String getIssueKey() {
        return scanItem.getIssueKey();
    }

    /**
     * Appends the forced type to the wrapped name, e.g. "logs.zip (to be processed as T)" for
     * factory type "T".
     */
    @Override
    public String getFullName() {
        return scanItem.getFullName() + " (to be processed as " + getFactoryType() + ")";
    }

    @Override
    public String getName() {
        return scanItem.getName();
    }

    public AttachmentScanItem getScanItem() {
        return scanItem;
    }

    public String getFactoryType() {
        return factoryType;
    }

    @Override
    public Long getIssueID() {
        return scanItem.getIssueID();
    }
}
