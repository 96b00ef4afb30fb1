/*
 * Covers an issue's scan results: each user's own rating, up and down votes, group limits on who
 * may view, vote and have scans run, and reading an issue and its attachment through
 * IssueRetrieverImpl. Most tests configure project 10000 (DEMO), start a scan for DEMO-1 through
 * issueCreated, and take a match id from the scan response to drive the votes. The last test calls
 * the retriever directly, with the host from AC.getAcHost, and compares the downloaded attachment
 * with its file under dataDir.
 */
package com.atlassian.addon.connect.hercules;

import com.atlassian.addon.connect.hercules.jira.IssueRetrieverImpl;
import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.connect.play.java.AC;
import com.atlassian.connect.play.java.AcHost;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.google.common.collect.Lists;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.status;

/**
 * Jobs 14 to 16: an issue's results, the votes on its matches and who may see, vote and have scans run; and the
 * JIRA access they rest on.
 */
public class ResultsTest extends HerculesTestSupport {

    @Test
    public void showsResultsWithTheUsersOwnRating() {
        configure(10000, "", "", false);
        long matchId = firstMatchId(json(200, issueCreated("admin", "DEMO-1")));
        json(200, call("POST", "/issues/DEMO-1/matches/" + matchId + "/up?user_id=alice"));

        JsonNode results = json(200, call("GET", "/issues/DEMO-1/results?user_id=alice"));
        assertTrue(results.path("hasResults").asBoolean());
        // There is one rating per match across all items; alice's up vote on the first match shows
        // as 1 only to her, admin sees 0 everywhere, and the votes list still names alice.
        assertEquals("[1, 0, 0, 0]", ratings(results.path("items")).toString());
        results = json(200, call("GET", "/issues/DEMO-1/results?user_id=admin"));
        assertEquals("[0, 0, 0, 0]", ratings(results.path("items")).toString());
        assertEquals("alice", results.path("items").get(0).path("matches").get(0).path("votes").get(0).path("userId").textValue());
    }

    @Test
    public void votesAMatchUpOrDown() {
        configure(10000, "", "", false);
        long matchId = firstMatchId(json(200, issueCreated("admin", "DEMO-1")));

        json(200, call("POST", "/issues/DEMO-1/matches/" + matchId + "/up?user_id=alice"));
        // A later down vote by the same user replaces the up vote, leaving rating -1 and one vote
        // rather than two.
        JsonNode match = json(200, call("POST", "/issues/DEMO-1/matches/" + matchId + "/down?user_id=alice"))
                .path("items").get(0).path("matches").get(0);
        assertEquals(-1, match.path("userRating").asInt());
        assertEquals(1, match.path("votes").size());
        // matchId + 100 names no match, so the vote gives 404.
        assertEquals(404, status(call("POST", "/issues/DEMO-1/matches/" + (matchId + 100) + "/up?user_id=alice")));
    }

    @Test
    public void onlyTheViewerGroupSeesAndVotesOnResults() {
        json(200, call("POST", "/configurations?user_id=alice", map("projectId", 10000,
                "patternSourceIds", Lists.newArrayList(addSamplePatternSource()), "resultViewersGroup", "support-team")));
        long matchId = firstMatchId(json(200, issueCreated("admin", "DEMO-1")));

        // With support-team as the viewer group, admin, who is not in it, is refused both reading
        // and voting, while alice reads results.
        assertEquals(403, status(call("GET", "/issues/DEMO-1/results?user_id=admin")));
        assertEquals(403, status(call("POST", "/issues/DEMO-1/matches/" + matchId + "/up?user_id=admin")));
        assertTrue(json(200, call("GET", "/issues/DEMO-1/results?user_id=alice")).path("hasResults").asBoolean());
    }

    @Test
    public void onlyTheCreatorGroupHasScansRun() {
        json(200, call("POST", "/configurations?user_id=alice", map("projectId", 10000,
                "patternSourceIds", Lists.newArrayList(addSamplePatternSource()), "resultCreatorsGroup", "support-team")));

        // Both ways of starting a scan, the issue-created event and the direct scan, are refused
        // for admin and store nothing; alice's run returns 4 items.
        assertEquals(403, status(issueCreated("admin", "DEMO-1")));
        assertEquals(403, status(call("POST", "/issues/DEMO-1/scan?user_id=admin", map("attachments", Lists.newArrayList()))));
        assertFalse(json(200, call("GET", "/issues/DEMO-1/results?user_id=admin")).path("hasResults").asBoolean());
        assertEquals(4, json(200, issueCreated("alice", "DEMO-1")).size());
    }

    @Test
    public void readsAnIssueWithItsAttachmentsAndRenderedDatesFromJira() throws Exception {
        AcHost acHost = AC.getAcHost();
        IssueRetrieverImpl issueRetriever = new IssueRetrieverImpl();
        Issue issue = issueRetriever.getIssue("alice", acHost, "DEMO-1").get();
        assertEquals(10100L, issue.getId().longValue());
        assertEquals(10000L, issue.getProjectId().longValue());
        assertEquals("Server keeps crashing", issue.getSummary());
        // created carries both the rendered string and a parsed Date, and each is checked on its
        // own.
        assertEquals("01/May/14 10:15 AM", issue.getCreated().getPretty());
        assertEquals(1398939330000L, issue.getCreated().getDate().getTime());
        assertEquals("Ada Admin", issue.getAssignee().getDisplayName());
        assertEquals("alice", issue.getReporter().getName());

        List<Attachment> attachments = Lists.newArrayList(issue.getAttachments());
        assertEquals(2, attachments.size());
        // The second attachment's content URL lies under jira's base URL.
        assertEquals(jira.getBaseUrl() + "/secure/attachment/10201/support.zip", attachments.get(1).getContentUrl().toString());
        File file = issueRetriever.getAttachmentFile("alice", acHost, attachments.get(1)).get();
        // The downloaded bytes must equal the served file, and delete returning true shows the
        // download left a real file, which this removes.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(dataDir, "secure/attachment/10201/support.zip")), FileUtils.readFileToByteArray(file));
        assertTrue(file.delete());

        // A missing issue gives an empty Option from the retriever and 404 through the
        // issue-created endpoint.
        assertTrue(issueRetriever.getIssue("alice", acHost, "DEMO-404").isEmpty());
        assertEquals(404, status(issueCreated("admin", "DEMO-404")));
    }

    private static long firstMatchId(JsonNode items) {
        return items.get(0).path("matches").get(0).path("id").asLong();
    }

    private static List<Integer> ratings(JsonNode items) {
        // Flattens the matches of all items in response order, giving one rating per match.
        List<Integer> ratings = Lists.newArrayList();
        for (JsonNode item : items) {
            for (JsonNode match : item.path("matches")) {
                ratings.add(match.path("userRating").asInt());
            }
        }
        return ratings;
    }
}
