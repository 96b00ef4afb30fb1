/*
 * Fetches one user from JIRA's REST API with groups expanded and returns the group names, blocking
 * for at most Utils.JIRA_TIMEOUT_MILLIS.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.util.JsonParser;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.connect.play.java.AC;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Singleton;

import play.libs.ws.WSResponse;

@Singleton
public class UserServiceImpl implements UserService {

    @Override
    public List<String> getAllGroups(String userId, AcHost acHost) {
        List<String> groups = Lists.newArrayList();
        WSResponse response = AC.url("/rest/api/2/user", acHost, Option.option(userId))
                .setQueryParameter("username", userId)
                .setQueryParameter("expand", "groups").get().get(Utils.JIRA_TIMEOUT_MILLIS);
        // Every status other than 200 is logged and yields an empty list, which a caller cannot
        // tell apart from a user who is in no groups.
        if (response.getStatus() != 200) {
            Utils.LOGGER.error("Error retrieving the groups of user '" + userId + "' [" + response.getStatus() + "] " + response.getStatusText());
            return groups;
        }
        // path() gives a missing node instead of null, so a body without groups.items yields an
        // empty list rather than an exception. An item without a name adds null.
        for (JsonNode group : JsonParser.parse(response.getBodyAsStream(), JsonNode.class).path("groups").path("items")) {
            groups.add(group.path("name").textValue());
        }
        return groups;
    }
}
