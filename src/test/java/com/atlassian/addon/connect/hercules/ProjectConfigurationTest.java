/*
 * Runs project configuration end to end: which projects can still be configured, creating,
 * validating, reading, editing and deleting configurations, the scan limits, and tenant
 * separation. Project 10000 is DEMO and 10001 is SUP, as the configurable list and the configured
 * listing show. Most tests go through HTTP with user_id admin or alice; the tenant test instead
 * builds the service classes directly and queries them with a second AcHost whose key differs.
 * Validation tests read errors keyed by field name from 400 responses.
 */
package com.atlassian.addon.connect.hercules;

import com.atlassian.addon.connect.hercules.jira.ProjectRetrieverImpl;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesConfiguration;
import com.atlassian.addon.connect.hercules.service.HerculesAdminServiceImpl;
import com.atlassian.addon.connect.hercules.service.HerculesPatternServiceImpl;
import com.atlassian.addon.connect.hercules.service.HerculesReportServiceImpl;
import com.atlassian.addon.connect.hercules.service.UserServiceImpl;
import com.atlassian.connect.play.java.AcHost;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.Test;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import play.db.jpa.JPA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.status;

/**
 * Jobs 5 to 11: the configured projects and the scan limits, and the separation of tenants.
 */
public class ProjectConfigurationTest extends HerculesTestSupport {

    @Test
    public void listsTheProjectsThatCanStillBeConfigured() {
        // Before anything is configured, both DEMO and SUP are listed and more projects may be
        // added.
        JsonNode configurable = json(200, call("GET", "/projects/configurable?user_id=admin"));
        assertTrue(configurable.path("canAddProjects").asBoolean());
        assertEquals("[DEMO, SUP]", keys(configurable.path("projects")).toString());

        configure(10000, "", "", false);
        // Configuring 10000 removes DEMO from the list; once 10001 is configured as well, the list
        // is empty and canAddProjects is false.
        assertEquals("[SUP]", keys(json(200, call("GET", "/projects/configurable?user_id=admin")).path("projects")).toString());
        configure(10001, "", "", false);
        configurable = json(200, call("GET", "/projects/configurable?user_id=admin"));
        assertFalse(configurable.path("canAddProjects").asBoolean());
        assertEquals(0, configurable.path("projects").size());
    }

    @Test
    public void configuresAProjectWithItsSourcesGroupsAndNotifications() {
        JsonNode project = configure(10001, "jira-administrators", "jira-users", true);
        assertEquals(10001, project.path("projectId").asLong());
        assertEquals("jira-administrators", project.path("resultViewersGroup").textValue());
        assertEquals("jira-users", project.path("resultCreatorsGroup").textValue());
        assertTrue(project.path("sendNotifications").asBoolean());
        // All three sample patterns come back, the inactive P-003 included, while
        // activePatternCount elsewhere counts only 2.
        assertEquals(3, project.path("patternSources").get(0).path("patterns").size());
    }

    @Test
    public void rejectsABadConfigurationWithAllItsErrors() {
        Long sourceId = addSamplePatternSource();
        JsonNode errors = json(400, call("POST", "/configurations?user_id=admin", map("projectId", 10000)));
        // A request that names only the project fails on its missing pattern sources.
        assertEquals("[\"Please select at least one valid pattern source.\"]", errors.path("patternSourceIds").toString());

        // admin is not in support-team
        errors = json(400, call("POST", "/configurations?user_id=admin", map("projectId", 10000,
                "patternSourceIds", Lists.newArrayList(sourceId, 42), "resultViewersGroup", "support-team", "resultCreatorsGroup", "nobody")));
        // A bad id among valid ones is named in its own message, and both group fields fail with
        // one shared message.
        assertEquals("[\"Pattern Source with id '42' is not a valid pattern source. Only select from the valid sources above.\"]",
                errors.path("patternSourceIds").toString());
        assertEquals("[\"Please specify a valid group.\"]", errors.path("resultViewersGroup").toString());
        assertEquals("[\"Please specify a valid group.\"]", errors.path("resultCreatorsGroup").toString());

        // alice, unlike admin, may name support-team, so the group check depends on the posting
        // user.
        json(200, call("POST", "/configurations?user_id=alice", map("projectId", 10000,
                "patternSourceIds", Lists.newArrayList(sourceId), "resultViewersGroup", "support-team")));
        errors = json(400, call("POST", "/configurations?user_id=admin", map("projectId", 10000, "patternSourceIds", Lists.newArrayList(sourceId))));
        // The duplicate-project error is keyed by the empty path rather than by a field, and the
        // count of one shows the rejected request stored nothing.
        assertEquals("[\"Project with id '10000' has already been configured.\"]", errors.path("").toString());
        assertEquals(1, json(200, call("GET", "/configurations?user_id=admin")).size());
    }

    @Test
    public void listsConfiguredProjectsWithTheirActivePatternCounts() {
        configure(10000, "", "", false);
        JsonNode configured = json(200, call("GET", "/configurations?user_id=admin"));
        assertEquals(1, configured.size());
        assertEquals("DEMO", configured.get(0).path("key").textValue());
        assertEquals("Demo project", configured.get(0).path("name").textValue());
        // 2 is the three sample patterns less P-003, whose regex is null.
        assertEquals(2, configured.get(0).path("activePatternCount").asInt());
    }

    @Test
    public void readsOneConfigurationByIdOrByProject() {
        // configure returns the created configuration, whose id drives the lookups; id + 1 names
        // no configuration and gives 404.
        long id = configure(10000, "", "jira-users", false).path("id").asLong();
        assertEquals("jira-users", json(200, call("GET", "/configurations/" + id + "?user_id=admin")).path("resultCreatorsGroup").textValue());
        assertEquals(404, status(call("GET", "/configurations/" + (id + 1) + "?user_id=admin")));

        JsonNode byProject = json(200, call("GET", "/projects/10000/configuration?user_id=admin"));
        assertTrue(byProject.path("configured").asBoolean());
        assertEquals(id, byProject.path("configuration").path("id").asLong());
        // An unconfigured project gives configured false rather than 404.
        assertFalse(json(200, call("GET", "/projects/10001/configuration?user_id=admin")).path("configured").asBoolean());
    }

    @Test
    public void editsAConfiguration() {
        JsonNode project = configure(10000, "", "", true);
        // The PUT is keyed by projectId, and the response keeps the original id, so the edit
        // updates the existing row; the source id is read from the first response so that the same
        // source is kept.
        JsonNode edited = json(200, call("PUT", "/configurations?user_id=alice", map("projectId", 10000,
                "patternSourceIds", Lists.newArrayList(project.path("patternSources").get(0).path("id").asLong()),
                "resultViewersGroup", "support-team", "sendNotifications", false)));
        assertEquals(project.path("id"), edited.path("id"));
        assertEquals("support-team", edited.path("resultViewersGroup").textValue());
        assertFalse(edited.path("sendNotifications").asBoolean());

        // An empty source list fails an edit just as it fails creation.
        JsonNode errors = json(400, call("PUT", "/configurations?user_id=alice", map("projectId", 10000, "patternSourceIds", Lists.newArrayList())));
        assertTrue(errors.has("patternSourceIds"));
    }

    @Test
    public void removingAConfigurationRemovesItsResults() {
        long id = configure(10000, "", "", false).path("id").asLong();
        json(200, issueCreated("admin", "DEMO-1"));
        assertTrue(json(200, call("GET", "/issues/DEMO-1/results?user_id=admin")).path("hasResults").asBoolean());

        // Deleting returns an empty JSON body, and afterwards DEMO-1 shows neither results nor
        // items, so a configuration's results go with it.
        assertEquals(0, json(200, call("DELETE", "/configurations/" + id + "?user_id=admin")).size());
        JsonNode results = json(200, call("GET", "/issues/DEMO-1/results?user_id=admin"));
        assertFalse(results.path("hasResults").asBoolean());
        assertEquals(0, results.path("items").size());
    }

    @Test
    public void readsAndSavesTheScanLimits() throws Throwable {
        // The defaults are 20971520 bytes, that is 20 × 1024 × 1024 or 20 MB, and 30 archive
        // entries.
        assertEquals("{\"attachmentMaxSize\":20971520,\"archiveMaxEntryCount\":30}", json(200, call("GET", "/limits")).toString());
        // A non-number and a negative number each fail with their own field message.
        JsonNode errors = json(400, call("POST", "/limits?user_id=admin", map("attachmentMaxSize", "big", "archiveMaxEntryCount", "-1")));
        assertEquals("[\"Please enter maximum attachment size in number of MBs.\"]", errors.path("attachmentMaxSize").toString());
        assertEquals("[\"Please enter a number greater than or equal to 0.\"]", errors.path("archiveMaxEntryCount").toString());

        // The size is posted in MB and stored in bytes: 5 × 1024 × 1024 = 5242880, which both the
        // GET and the stored row show; 0 entries is accepted because the bound is greater than or
        // equal to 0.
        json(200, call("POST", "/limits?user_id=admin", map("attachmentMaxSize", "5", "archiveMaxEntryCount", "0")));
        assertEquals("{\"attachmentMaxSize\":5242880,\"archiveMaxEntryCount\":0}", json(200, call("GET", "/limits")).toString());
        // The row for tenant key jira-local is read inside JPA.withTransaction, which declares
        // Throwable; hence the test's throws clause.
        assertEquals(5242880, JPA.withTransaction(new play.libs.F.Function0<HerculesConfiguration>() {
            @Override
            public HerculesConfiguration apply() {
                return HerculesConfiguration.findById("jira-local", HerculesConfiguration.get("jira-local").id).get();
            }
        }).attachmentMaxSize);
    }

    @Test
    public void oneTenantNeverSeesAnothersRows() throws Throwable {
        // A configuration and a match are first created under the test host, so each check below
        // has rows that the other tenant must not reach.
        long configId = configure(10000, "", "", false).path("id").asLong();
        long matchId = json(200, issueCreated("admin", "DEMO-1")).get(0).path("matches").get(0).path("id").asLong();

        // other-jira has the same base URL and differs only in its key, so these checks test
        // filtering by tenant key alone.
        AcHost other = new AcHost("other-jira", jira.getBaseUrl());
        HerculesAdminServiceImpl adminService = new HerculesAdminServiceImpl(new ProjectRetrieverImpl(), new UserServiceImpl());
        assertTrue(Iterables.isEmpty(new HerculesPatternServiceImpl().getAllPatterns("admin", other)));
        assertTrue(adminService.getConfiguredProjects("admin", other).isEmpty());
        assertTrue(adminService.getConfigById("admin", other, configId).isEmpty());
        assertFalse(adminService.isProjectConfigured("admin", other, 10000L));
        // Both projects stay configurable for the other tenant, because DEMO's configuration
        // belongs to the first.
        assertEquals(2, adminService.getConfigurableProjects("admin", other).size());
        // 10100 is DEMO-1's issue id; neither its results nor an up vote on its match are
        // reachable from the other tenant.
        assertTrue(new HerculesReportServiceImpl().getResults("admin", other, 10100L).isEmpty());
        assertFalse(new HerculesReportServiceImpl().validateAndUpVote("admin", other, 10100L, matchId));
    }

    private static List<String> keys(JsonNode projects) {
        // Keeps response order, so the expected lists check order as well as content.
        List<String> keys = Lists.newArrayList();
        for (JsonNode project : projects) {
            keys.add(project.path("key").textValue());
        }
        return keys;
    }
}
