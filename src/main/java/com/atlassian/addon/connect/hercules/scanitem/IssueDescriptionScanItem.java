/*
 * Wraps an issue's description text as a scan item named "Description"; having no separate parent,
 * it reports the issue ID as its parent ID and the fixed name as its full name.
 */
package com.atlassian.addon.connect.hercules.scanitem;

import com.atlassian.addon.connect.hercules.jira.model.Issue;

/**
 * Represents an issue description to get run through some matcher
 */
public class IssueDescriptionScanItem extends AbstractScanItem {

    private final String text;

    public IssueDescriptionScanItem(Issue issue) {
        super(issue.getKey(), issue.getId() , "Description");
        this.text = issue.getDescription();
    }

    public String getText() {
        return text;
    }

    public Long getParentID() {
        return getIssueID();
    }

    public String getFullName() {
        return getName();
    }

}
