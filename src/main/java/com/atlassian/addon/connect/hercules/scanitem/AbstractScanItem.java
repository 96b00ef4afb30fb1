/*
 * Holds the issue key, issue ID and display name that each scan item carries, set once in the
 * constructor and returned unchanged; subclasses supply the parent ID and full name.
 */
package com.atlassian.addon.connect.hercules.scanitem;

public abstract class AbstractScanItem implements ScanItem {

    //jira issue key
    private final String issueKey;
    private final Long issueID;

    private final String name;

    protected AbstractScanItem(String issueKey, Long issueID, String name) {
        this.issueKey = issueKey;
        this.issueID = issueID;
        this.name = name;
    }

  
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIssueKey() {
        return issueKey;
    }

    @Override
    public Long getIssueID() {
        return issueID;
    }
}
