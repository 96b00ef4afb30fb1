/*
 * Gathers what a comment on a scanned issue needs from the issue, its tenant and its scan results:
 * the assignee's display name, a browse link, the summary, the names of scanned attachments and a
 * list of suggested pages. The constructor does all the work, in one pass over the results and one
 * over the patterns. The getters then return fixed values and the same lists the constructor
 * built.
 */
package com.atlassian.addon.connect.hercules.service.comment;

import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.service.model.Pattern;
import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.atlassian.connect.play.java.AcHost;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import play.libs.F;

public class IssueCommentContext {

    private final String assignee;
    private final String issueUrl;
    private final String summary;
    private final List<String> attachments = Lists.newArrayList();
    private boolean hasDescription;
    private final List<F.Tuple> suggestions = Lists.newArrayList();

    public IssueCommentContext(AcHost tenant, Issue issue, Iterable<ScannedItem> results, Set<Pattern> uniquePatterns) {
        // Null when the issue has no assignee, so readers of getAssignee must handle a missing
        // name.
        assignee = (issue.getAssignee() != null)
                ? issue.getAssignee().getDisplayName()
                : null;
        // For key ABC-1 this is the tenant base URL followed by /browse/ABC-1.
        issueUrl = tenant.getBaseUrl() + "/browse/" + issue.getKey();
        summary = issue.getSummary();
        hasDescription = false;

        for (ScannedItem scannedItem : results) {
            // Any number of issue-type items only sets the flag once, but each attachment item
            // adds its name, so duplicate names stay in the list. Other item types are ignored.
            if (scannedItem.getItemType() == ScannedItem.ISSUE_TYPE) {
                hasDescription = true;
            }
            else if (scannedItem.getItemType() == ScannedItem.ATTACHMENT_TYPE) {
                attachments.add(scannedItem.getEntryName());
            }
        }

        // Each tuple holds the URL first and the page name second, in the set's iteration order.
        for (Pattern pattern : uniquePatterns) {
            suggestions.add(new F.Tuple(pattern.getUrl(), pattern.getPageName()));
        }
    }

    /**
     * True only when the issue itself and at least one attachment were among the results.
     */
    public boolean hasDescriptionAndAttachments() {
        return hasDescription && hasAttachments();
    }

    public boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    public String getAssignee() {
        return assignee;
    }

    public String getSummary() {
        return summary;
    }

    public String getIssueUrl() {
        return issueUrl;
    }

    public List<F.Tuple> getSuggestions() {
        return suggestions;
    }

    public List<String> getAttachments() {
        return attachments;
    }
}
