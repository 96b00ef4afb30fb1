/*
 * Handles JIRA's issue webhook and the issue panel's requests. Each action fetches the issue from
 * JIRA for the acting user and checks, through refusal, that the user belongs to the project's
 * creator or viewer group; only then does it call the scan or report service. Scanning, whether
 * from the webhook or from chosen attachments, runs before the issue's results are read, so each
 * scan answer already carries the new results. Voting and plain result reads share one private
 * results method, where a null match id means no vote and a failed vote answers 404.
 */
package com.atlassian.addon.connect.hercules.controllers;

import com.atlassian.addon.connect.hercules.jira.IssueRetriever;
import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.scanitem.FixedTypeItemDecorator;
import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.addon.connect.hercules.service.HerculesPatternService;
import com.atlassian.addon.connect.hercules.service.HerculesReportService;
import com.atlassian.addon.connect.hercules.service.HerculesScanService;
import com.atlassian.addon.connect.hercules.service.PermissionService;
import com.atlassian.connect.play.java.AC;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import play.libs.Json;
import play.mvc.BodyParser;
import play.mvc.Controller;
import play.mvc.Result;

/**
 * Scanning an issue, its results and the votes on them. Only members of a project's creator group have scans run;
 * only members of its viewer group see and vote on results.
 */
public class IssueController extends Controller {

    /**
     * Any other webhook event answers 400 without the issue being fetched.
     */
    private static final Set<String> SCANNED_EVENTS = Sets.newHashSet("jira:issue_created", "jira:issue_updated");

    private final IssueRetriever issueRetriever;
    private final HerculesScanService scanService;
    private final HerculesReportService reportService;
    private final PermissionService permissionService;

    @Inject
    public IssueController(IssueRetriever issueRetriever, HerculesScanService scanService,
                           HerculesReportService reportService, PermissionService permissionService) {
        this.issueRetriever = issueRetriever;
        this.scanService = scanService;
        this.reportService = reportService;
        this.permissionService = permissionService;
    }

    /**
     * JIRA's webhook for a created or updated issue.
     */
    @BodyParser.Of(BodyParser.Json.class)
    public Result issueEvent() {
        JsonNode event = request().body().asJson();
        // path() yields a missing node rather than null for absent keys, so a body without
        // webhookEvent gets a null textValue; the set does not contain null, so that body is
        // refused with 400.
        if (!SCANNED_EVENTS.contains(event.path("webhookEvent").textValue())) {
            return badRequest("Not an issue created or updated event.");
        }
        // The webhook acts for the user named in the event rather than the Connect request's user,
        // so JIRA is read and permissions are checked for that user.
        String userId = event.path("user").path("name").textValue();
        AcHost acHost = AC.getAcHost();
        Option<Issue> issue = issueRetriever.getIssue(userId, acHost, event.path("issue").path("key").textValue());
        // Creator permission is required here because a scan is about to run.
        Result refusal = refusal(userId, acHost, issue, true);
        if (refusal != null) {
            return refusal;
        }
        scanService.scanIssue(userId, acHost, issue.get());
        return ok(Json.toJson(reportService.getResults(userId, acHost, issue.get().getId())));
    }

    public Result matcherTypes() {
        return ok(Json.toJson(scanService.getMatcherTypes(AC.getAcHost())));
    }

    public Result detectMatcher(String issueKey, Long attachmentId) {
        AcHost acHost = AC.getAcHost();
        Option<Issue> issue = issueRetriever.getIssue(AC.getUser().getOrNull(), acHost, issueKey);
        // A missing issue and an attachment id that is not on the issue both end as 404 below.
        Attachment attachment = issue.isDefined() ? findAttachment(issue.get(), attachmentId) : null;
        if (attachment == null) {
            return notFound();
        }
        ObjectNode json = Json.newObject();
        json.put("matcherType", scanService.detectMatcher(acHost, issue.get(), attachment));
        return ok(json);
    }

    /**
     * Scans the chosen attachments, {"attachments": [{"id": 10200, "matcherType": "Text file"}]}; an attachment
     * without a matcher type is scanned with the type Hercules detects.
     */
    @BodyParser.Of(BodyParser.Json.class)
    public Result scan(String issueKey) {
        String userId = AC.getUser().getOrNull();
        AcHost acHost = AC.getAcHost();
        Option<Issue> issue = issueRetriever.getIssue(userId, acHost, issueKey);
        Result refusal = refusal(userId, acHost, issue, true);
        if (refusal != null) {
            return refusal;
        }
        List<ScanItem> scanItems = Lists.newArrayList();
        // Every chosen attachment is resolved before any scan starts, so one unknown id answers
        // 404 and nothing is scanned. A body without attachments iterates a missing node, which
        // has no elements, so scanItems stays empty.
        for (JsonNode chosen : request().body().asJson().path("attachments")) {
            Attachment attachment = findAttachment(issue.get(), chosen.path("id").asLong());
            if (attachment == null) {
                return notFound();
            }
            // textValue is null both when matcherType is absent and when it is not a JSON string;
            // either way the item is scanned with the detected type.
            String matcherType = chosen.path("matcherType").textValue();
            scanItems.add(matcherType == null
                    ? new AttachmentScanItem(issue.get(), attachment)
                    : new FixedTypeItemDecorator(issue.get(), attachment, matcherType));
        }
        scanService.scanItems(userId, acHost, issue.get(), scanItems);
        return ok(Json.toJson(reportService.getResults(userId, acHost, issue.get().getId())));
    }

    public Result results(String issueKey) {
        // Reading results passes no match id, so no vote is cast and the rating goes unused.
        return results(issueKey, null, HerculesPatternService.Votes.NO_RATING);
    }

    public Result upVote(String issueKey, Long matchId) {
        return results(issueKey, matchId, HerculesPatternService.Votes.UP_VOTED);
    }

    public Result downVote(String issueKey, Long matchId) {
        return results(issueKey, matchId, HerculesPatternService.Votes.DOWN_VOTED);
    }

    /**
     * Records the user's rating of the match, when one is given, and answers the issue's results.
     */
    private Result results(String issueKey, Long matchId, int rating) {
        String userId = AC.getUser().getOrNull();
        AcHost acHost = AC.getAcHost();
        Option<Issue> issue = issueRetriever.getIssue(userId, acHost, issueKey);
        Result refusal = refusal(userId, acHost, issue, false);
        if (refusal != null) {
            return refusal;
        }
        Long issueId = issue.get().getId();
        // Short-circuits when matchId is null, giving voted = true without a vote. Otherwise any
        // rating but UP_VOTED takes the down-vote path. For example, upVote(key, 7) calls
        // validateAndUpVote for match 7 and answers 404 when that returns false.
        boolean voted = matchId == null
                || (rating == HerculesPatternService.Votes.UP_VOTED
                        ? reportService.validateAndUpVote(userId, acHost, issueId, matchId)
                        : reportService.validateAndDownVote(userId, acHost, issueId, matchId));
        if (!voted) {
            return notFound();
        }
        ObjectNode json = Json.newObject();
        json.put("hasResults", reportService.hasResults(userId, acHost, issueId));
        json.put("items", Json.toJson(reportService.getResults(userId, acHost, issueId)));
        return ok(json);
    }

    /**
     * 404 when JIRA returns no issue; 403 when the user may not have scans run (creator) or see the results (viewer)
     * in the issue's project; null when the user may.
     */
    private Result refusal(String userId, AcHost acHost, Option<Issue> issue, boolean creator) {
        if (issue.isEmpty()) {
            return notFound();
        }
        Long projectId = issue.get().getProjectId();
        boolean allowed = creator
                ? permissionService.isResultCreator(userId, acHost, projectId)
                : permissionService.isResultViewer(userId, acHost, projectId);
        return allowed ? null : forbidden();
    }

    /**
     * Linear search over the issue's attachments by id; returns null when none has the id, and
     * each caller turns that into 404.
     */
    private static Attachment findAttachment(Issue issue, Long attachmentId) {
        for (Attachment attachment : issue.getAttachments()) {
            if (attachment.getId().equals(attachmentId)) {
                return attachment;
            }
        }
        return null;
    }
}
