package com.atlassian.addon.connect.hercules.scanitem;

/**
 * Represents a file to get run through some matcher
 */
public interface ScanItem {

    //jira issue key
    String getIssueKey();
    Long getIssueID();
    /**
     * This is the attachment id for attachment items and the issue id for descriptions.
     */
    Long getParentID();

    String getName();
    String getFullName();
}
