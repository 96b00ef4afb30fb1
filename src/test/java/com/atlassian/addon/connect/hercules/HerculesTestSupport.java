package com.atlassian.addon.connect.hercules;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jira.standin.JiraStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import play.libs.Json;
import play.mvc.Result;
import play.test.FakeApplication;
import play.test.FakeRequest;
import play.test.Helpers;

import static org.junit.Assert.assertEquals;

/**
 * Starts the application as the program starts (its Global, an in-memory database) beside the JIRA stand-in on a
 * loopback port, serving a copy of stubs/jira-data, and calls the routes.
 */
public abstract class HerculesTestSupport {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected File dataDir;
    protected JiraStandIn jira;
    private FakeApplication application;
    /**
     * JUnit makes a new instance for each test, so ids restart at 20000 in every test. The first
     * attachment() call gets 20000 and the next 20001, and tests use these ids to address
     * attachments.
     */
    private int attachmentIds = 20000;

    @Before
    public void startApplication() throws IOException {
        dataDir = temporaryFolder.newFolder("jira-data");
        FileUtils.copyDirectory(new File("stubs/jira-data"), dataDir);
        // Started before the application because the application's host URL is read from it.
        jira = JiraStandIn.start(0, dataDir);
        // Copied into a new map so the two settings below can be added to the in-memory database
        // settings.
        Map<String, Object> configuration = Maps.<String, Object>newHashMap(Helpers.inMemoryDatabase());
        configuration.put("ac.host.baseUrl", jira.getBaseUrl());
        configuration.put("marketplace.catalogue", new File(dataDir, "marketplace/catalogue.xml").getPath());
        application = Helpers.fakeApplication(configuration);
        Helpers.start(application);
    }

    @After
    public void stopApplication() {
        // Stopped in the reverse order of starting.
        Helpers.stop(application);
        jira.stop();
    }

    protected Result call(String method, String uri) {
        return Helpers.route(Helpers.fakeRequest(method, uri));
    }

    protected Result call(String method, String uri, Object jsonBody) {
        // Json.toJson turns the maps and lists built with map() into the request's JSON body.
        FakeRequest request = Helpers.fakeRequest(method, uri).withJsonBody(Json.toJson(jsonBody));
        return Helpers.route(request);
    }

    /**
     * The JSON body of a result that is expected to have the given status.
     */
    protected static JsonNode json(int status, Result result) {
        // The response body is the assertion message, so a wrong status shows what the server
        // answered.
        assertEquals(Helpers.contentAsString(result), status, Helpers.status(result));
        return Json.parse(Helpers.contentAsString(result));
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = Maps.newLinkedHashMap();
        // Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // a non-String key throws ClassCastException, and a repeated key keeps the last value; the
        // LinkedHashMap keeps the given order in the JSON.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected Long addSamplePatternSource() {
        return json(200, call("POST", "/patterns?user_id=admin",
                map("patternSourceURL", jira.getBaseUrl() + "/patterns/sample-patterns.xml"))).path("id").asLong();
    }

    /**
     * Configures the JIRA project with the sample pattern source, as admin.
     */
    protected JsonNode configure(long projectId, String viewersGroup, String creatorsGroup, boolean sendNotifications) {
        // Every call registers one more pattern source, so configuring a project twice adds two
        // sources.
        return json(200, call("POST", "/configurations?user_id=admin", map("projectId", projectId,
                "patternSourceIds", Lists.newArrayList(addSamplePatternSource()), "resultViewersGroup", viewersGroup,
                "resultCreatorsGroup", creatorsGroup, "sendNotifications", sendNotifications)));
    }

    /**
     * An attachment file in the stand-in's data and its JSON for an issue.
     */
    protected String attachment(String fileName, byte[] content) throws IOException {
        // Takes the next id and writes the content at secure/attachment/<id>/<fileName> under
        // dataDir. fileName goes into the JSON unescaped, so it must hold no quotes or
        // backslashes.
        int id = attachmentIds++;
        FileUtils.writeByteArrayToFile(new File(dataDir, "secure/attachment/" + id + "/" + fileName), content);
        // The JSON is a fragment for issue()'s attachment array, and the content URL is written
        // with the ${baseUrl} text as it stands.
        return "{\"id\":\"" + id + "\",\"filename\":\"" + fileName + "\",\"created\":\"2014-05-01T10:16:00.000+0000\","
                + "\"content\":\"${baseUrl}/secure/attachment/" + id + "/" + fileName + "\"}";
    }

    /**
     * An issue in the stand-in's data, with the given description (may be null) and attachments.
     */
    protected void issue(String key, long issueId, long projectId, String description, String... attachments) throws IOException {
        // Only the description goes through Json.stringify, so it may hold quotes and newlines,
        // and null is written as JSON null. The key and the attachment fragments are inserted as
        // they are.
        List<String> fields = Lists.newArrayList("\"summary\":\"" + key + "\"", "\"project\":{\"id\":\"" + projectId + "\"}",
                "\"created\":\"2014-05-01T10:15:30.000+0000\"", "\"updated\":\"2014-05-02T08:00:00.000+0000\"",
                "\"reporter\":{\"name\":\"alice\",\"displayName\":\"Alice Analyst\"}",
                "\"description\":" + (description == null ? "null" : Json.stringify(Json.toJson(description))),
                "\"attachment\":[" + Joiner.on(',').join(attachments) + "]");
        // Written at rest/api/2/issue/<key>.json, replacing any earlier file for the same key.
        FileUtils.writeStringToFile(new File(dataDir, "rest/api/2/issue/" + key + ".json"),
                "{\"id\":\"" + issueId + "\",\"key\":\"" + key + "\",\"fields\":{" + Joiner.on(',').join(fields) + "}}");
    }

    /**
     * JIRA's webhook for a created issue.
     */
    protected Result issueCreated(String userName, String issueKey) {
        // Only the event name, user name and issue key are sent; the issue itself is read from
        // dataDir.
        return call("POST", "/events/issue", map("webhookEvent", "jira:issue_created",
                "user", map("name", userName), "issue", map("key", issueKey)));
    }

    /**
     * The stored results of an issue, keyed by entry name: each match as "patternId first-last xcount", in order.
     */
    protected Map<String, List<String>> matchesByEntry(JsonNode items) {
        // A TreeMap sorts entries by name, so toString is stable whatever order the items come
        // back in; a repeated entry name keeps the last item.
        Map<String, List<String>> result = Maps.newTreeMap();
        for (JsonNode item : items) {
            List<String> matches = Lists.newArrayList();
            for (JsonNode match : item.path("matches")) {
                matches.add(match.path("pattern").path("patternId").textValue() + " " + match.path("firstLine").asInt()
                        + "-" + match.path("lastLine").asInt() + " x" + match.path("numMatches").asInt());
            }
            result.put(item.path("entryName").textValue(), matches);
        }
        return result;
    }
}
