/*
 * Declares posting one comment that summarises an issue's scan results to that issue on the given
 * host, on behalf of the given user.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.atlassian.connect.play.java.AcHost;

/**
 * Adds comments to the JIRA account
 */
public interface HerculesCommentService {

    void addIssueComment(String userId, AcHost acHost, Issue issue, Iterable<ScannedItem> results);
}
