package com.atlassian.addon.connect.hercules.jira;

import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;

import java.io.File;

/**
 * Reads issues and their attachments from JIRA.
 */
public interface IssueRetriever {

    /**
     * The issue with its rendered dates and its attachments, whose files are not fetched yet; none when JIRA returns
     * no issue.
     */
    Option<Issue> getIssue(String userId, AcHost acHost, String issueKey);

    /**
     * The attachment's content in a new temporary file, which the caller deletes; none when JIRA returns no content.
     */
    Option<File> getAttachmentFile(String userId, AcHost acHost, Attachment attachment);
}
