/*
 * Posts a single comment summarising scan results to a JIRA issue through its REST API as the
 * given user. addIssueComment gathers the distinct patterns matched across all results and posts
 * nothing when there are none; addComment renders the issuecomment text template from an
 * IssueCommentContext and posts the text as JSON. A response other than 201 is only logged, so
 * callers are not told of a failed post.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.service.comment.IssueCommentContext;
import com.atlassian.addon.connect.hercules.service.model.Match;
import com.atlassian.addon.connect.hercules.service.model.Pattern;
import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.connect.play.java.AC;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.inject.Singleton;

import play.libs.Json;
import play.libs.ws.WSRequestHolder;
import play.libs.ws.WSResponse;

import views.txt.comment.issuecomment;

/**
 * Adds comments to the JIRA account
 */
@Singleton
public class HerculesCommentServiceImpl implements HerculesCommentService {

    public void addIssueComment(final String userId, final AcHost acHost, final Issue issue, Iterable<ScannedItem> results) {
        Utils.LOGGER.debug("Adding comment to the issue '" + issue.getKey() + "'...");

        // The set keeps each pattern once by Pattern's equals and hashCode, e.g. three matches of
        // one pattern across two items count as one.
        Set<Pattern> uniquePatterns = Sets.newHashSet();
        for (ScannedItem scannedItem : results) {
            for (Match match :  scannedItem.getMatches()) {
                uniquePatterns.add(match.getPattern());
            }
        }

        // Results without a single match produce no comment and no request to JIRA.
        if (uniquePatterns.isEmpty()) {
            return;
        }

        addComment(userId, acHost, issue, results, uniquePatterns);
    }

    private void addComment(final String userId, final AcHost acHost, final Issue issue, Iterable<ScannedItem> results, final Set<Pattern> uniquePatterns) {
        final IssueCommentContext commentContext = new IssueCommentContext(acHost, issue, results, uniquePatterns);
        String commentBody = issuecomment.render(commentContext).toString();
        ObjectNode commentJson = Json.newObject();
        commentJson.put("body", commentBody);

        // Option.option turns a null user ID into none rather than some(null).
        WSRequestHolder url = AC.url("/rest/api/2/issue/" + issue.getKey() + "/comment", acHost, Option.option(userId))
                .setContentType("application/json");
        // Blocks the calling thread for up to Utils.JIRA_TIMEOUT_MILLIS waiting for JIRA's answer.
        WSResponse response = url.post(commentJson).get(Utils.JIRA_TIMEOUT_MILLIS);

        // JIRA answers a created comment with 201; any other status, even another 2xx, is logged
        // as an error and neither retried nor thrown.
        if (response.getStatus() != 201) {
            Utils.LOGGER.error("Error adding comment to the issue '" + issue.getKey() + "' [" +
                    response.getStatus() + "] " + response.getStatusText());
        } else {
            Utils.LOGGER.debug("Successfully added comment to the issue " + issue.getKey());
        }
    }
}
