/*
 * Lists the projects that JIRA's REST API shows to the acting user, blocking for up to
 * Utils.JIRA_TIMEOUT_MILLIS. A non-200 answer is logged and yields an empty list. A 200 body is
 * parsed straight into JiraProject objects, and any fields they do not declare are ignored.
 */
package com.atlassian.addon.connect.hercules.jira;

import com.atlassian.addon.connect.hercules.jira.model.JiraProject;
import com.atlassian.addon.connect.hercules.util.JsonParser;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.connect.play.java.AC;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

import play.libs.ws.WSResponse;

@Singleton
public class ProjectRetrieverImpl implements ProjectRetriever {

    @Override
    public List<JiraProject> getAllProjects(String userId, AcHost acHost) {
        WSResponse response = AC.url("/rest/api/2/project", acHost, Option.option(userId)).get().get(Utils.JIRA_TIMEOUT_MILLIS);
        if (response.getStatus() != 200) {
            Utils.LOGGER.error("Error retrieving the projects [" + response.getStatus() + "] " + response.getStatusText());
            return Collections.emptyList();
        }
        // The anonymous TypeReference subclass keeps the generic List<JiraProject> type available
        // to Jackson at runtime.
        return JsonParser.parse(response.getBodyAsStream(), new TypeReference<List<JiraProject>>() {});
    }
}
