/*
 * Runs the pattern-source endpoints end to end: adding a source by URL, listing it, refreshing it
 * after its XML changes on disk, reloading a stale source during a scan, and the vote report per
 * source. Each request goes through call with a user_id query parameter, and the JSON it returns
 * is reduced by activeByPatternId or votes to strings that the assertions compare. The refresh
 * tests rewrite sample-patterns.xml under dataDir, so the pattern states they expect follow from
 * those edits.
 */
package com.atlassian.addon.connect.hercules;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesPatternSource;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import play.db.jpa.JPA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1 to 4: pattern sources.
 */
public class PatternSourcesTest extends HerculesTestSupport {

    @Test
    public void addsASourceByUrlAndRejectsBadUrls() {
        JsonNode source = json(200, call("POST", "/patterns?user_id=admin",
                map("patternSourceURL", jira.getBaseUrl() + "/patterns/sample-patterns.xml")));
        assertEquals(2, source.path("activePatternCount").asInt());
        // P-003 is the inactive one because its regex in the XML reads null, as the refresh test
        // shows: giving it a real regex turns it active.
        assertEquals("{P-001=true, P-002=true, P-003=false}", activeByPatternId(source).toString());

        // A malformed string and a well-formed URL with no file behind it must both fail with the
        // same message prefix, keyed by field name in the 400 body.
        for (String badUrl : new String[] {"not a url", jira.getBaseUrl() + "/patterns/missing.xml"}) {
            JsonNode errors = json(400, call("POST", "/patterns?user_id=admin", map("patternSourceURL", badUrl)));
            assertTrue(errors.toString(), errors.path("patternSourceURL").get(0).asText().startsWith("Invalid pattern URL specified"));
        }
        // A missing field is also reported under patternSourceURL, and the final GET counting one
        // source shows that no rejected post stored a row.
        assertTrue(json(400, call("POST", "/patterns?user_id=admin", map())).has("patternSourceURL"));
        assertEquals(1, json(200, call("GET", "/patterns?user_id=admin")).size());
    }

    @Test
    public void listsSourcesWithTheirPatterns() {
        addSamplePatternSource();
        JsonNode sources = json(200, call("GET", "/patterns?user_id=admin"));
        assertEquals(1, sources.size());
        assertEquals("{P-001=true, P-002=true, P-003=false}", activeByPatternId(sources.get(0)).toString());
        // The Java literal holds java\.lang\.OutOfMemoryError, so the first pattern's regex comes
        // back as written in the XML, with its dots escaped.
        assertEquals("java\\.lang\\.OutOfMemoryError", sources.get(0).path("patterns").get(0).path("regex").textValue());
    }

    @Test
    public void refreshUpdatesPatternsFromTheirSource() throws Exception {
        addSamplePatternSource();
        // The edit swaps which pattern lacks a regex: P-003 gains "Java heap space" and P-002's
        // JDBCConnectionException becomes null.
        File xml = new File(dataDir, "patterns/sample-patterns.xml");
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml)
                .replace("<regex>null</regex>", "<regex>Java heap space</regex>")
                .replace("<regex>JDBCConnectionException</regex>", "<regex>null</regex>"));

        JsonNode sources = json(200, call("POST", "/patterns/refresh?user_id=admin"));
        // After the refresh P-002 is inactive and P-003 active, so the count stays at 2 even
        // though the set of active patterns changed.
        assertEquals("{P-001=true, P-002=false, P-003=true}", activeByPatternId(sources.get(0)).toString());
        assertEquals(2, sources.get(0).path("activePatternCount").asInt());
    }

    @Test
    public void staleSourcesAreRefreshedWhenUsed() throws Exception {
        configure(10000, "", "", false);
        File xml = new File(dataDir, "patterns/sample-patterns.xml");
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml).replace("<regex>null</regex>", "<regex>Java heap space</regex>"));
        // lastRefreshed is moved two hours back (2 * 60 * 60 * 1000 = 7,200,000 ms) and written
        // inside a JPA transaction before the scan starts.
        JPA.withTransaction(new play.libs.F.Callback0() {
            @Override
            public void invoke() {
                for (HerculesPatternSource source : HerculesPatternSource.findAll()) {
                    source.lastRefreshed = new Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
                }
            }
        });

        JsonNode items = json(200, issueCreated("admin", "DEMO-1"));
        // P-003 can only appear among server.log's matches if the scan reloaded the edited file,
        // since before the edit its regex was null.
        assertEquals("[P-002 12-12 x1, P-001 8-10 x2, P-003 8-10 x2]", matchesByEntry(items).get("server.log").toString());
    }

    @Test
    public void voteReportSumsTheVotesOfEachPattern() {
        configure(10000, "", "", false);
        // Ids are taken from server.log only and keyed by pattern id, so the votes below land on
        // that entry's P-001 and P-002 matches.
        Map<String, Long> matchIds = Maps.newHashMap();
        for (JsonNode item : json(200, issueCreated("admin", "DEMO-1"))) {
            if (item.path("entryName").textValue().equals("server.log")) {
                for (JsonNode match : item.path("matches")) {
                    matchIds.put(match.path("pattern").path("patternId").textValue(), match.path("id").asLong());
                }
            }
        }
        // Two up votes from different users on P-001 and one down vote on P-002 give totals of 2
        // and -1.
        json(200, call("POST", "/issues/DEMO-1/matches/" + matchIds.get("P-001") + "/up?user_id=alice"));
        json(200, call("POST", "/issues/DEMO-1/matches/" + matchIds.get("P-001") + "/up?user_id=admin"));
        json(200, call("POST", "/issues/DEMO-1/matches/" + matchIds.get("P-002") + "/down?user_id=alice"));

        // topVoted lists the highest total first and bottomVoted the lowest first; an unknown
        // source id such as 99 gives 404.
        JsonNode report = json(200, call("GET", "/patterns/1/votes?user_id=admin"));
        assertEquals("[P-001 2, P-002 -1]", votes(report.path("topVoted")).toString());
        assertEquals("[P-002 -1, P-001 2]", votes(report.path("bottomVoted")).toString());
        assertEquals(404, play.test.Helpers.status(call("GET", "/patterns/99/votes?user_id=admin")));
    }

    private static Map<String, Boolean> activeByPatternId(JsonNode source) {
        // A TreeMap sorts by pattern id, so the toString comparison does not depend on the order
        // of patterns in the response.
        Map<String, Boolean> active = Maps.newTreeMap();
        for (JsonNode pattern : source.path("patterns")) {
            active.put(pattern.path("patternId").textValue(), pattern.path("active").asBoolean());
        }
        return active;
    }

    /**
     * Keeps response order, because the report's order is what the vote assertions check.
     */
    private static List<String> votes(JsonNode patterns) {
        List<String> votes = Lists.newArrayList();
        for (JsonNode pattern : patterns) {
            votes.add(pattern.path("patternId").textValue() + " " + pattern.path("votes").asLong());
        }
        return votes;
    }
}
