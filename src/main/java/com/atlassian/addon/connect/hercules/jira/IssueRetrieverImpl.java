/*
 * Fetches issues and attachment contents from the tenant's JIRA over REST, building each request
 * with AC.url for the acting user and blocking for up to Utils.JIRA_TIMEOUT_MILLIS on the answer.
 * An issue is read with expand=renderedFields, so each of its dates carries JIRA's parsed
 * timestamp beside its rendered text. Its attachments are listed from the same answer with only
 * their content URL; getAttachmentFile fetches a file later into a temporary file. A non-200
 * answer is logged and returned as none.
 */
package com.atlassian.addon.connect.hercules.jira;

import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.jira.model.RenderedDate;
import com.atlassian.addon.connect.hercules.jira.model.User;
import com.atlassian.addon.connect.hercules.util.JsonParser;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.connect.play.java.AC;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import play.libs.Json;
import play.libs.ws.WSResponse;

/**
 * One shared instance serves all requests; besides the formatter, which Joda makes immutable, it
 * holds no state.
 */
@Singleton
public class IssueRetrieverImpl implements IssueRetriever {

    /**
     * Matches JIRA's raw timestamps: seconds with milliseconds, then a numeric offset such as
     * +0100 with no colon.
     */
    private static final DateTimeFormatter JIRA_DATE = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    @Override
    public Option<Issue> getIssue(String userId, AcHost acHost, String issueKey) {
        // Blocks the calling thread until JIRA answers or the timeout runs out.
        WSResponse response = AC.url("/rest/api/2/issue/" + issueKey, acHost, Option.option(userId))
                .setQueryParameter("expand", "renderedFields").get().get(Utils.JIRA_TIMEOUT_MILLIS);
        if (response.getStatus() != 200) {
            Utils.LOGGER.error("Error retrieving the issue '" + issueKey + "' [" + response.getStatus() + "] " + response.getStatusText());
            return Option.none();
        }
        JsonNode json = JsonParser.parse(response.getBodyAsStream(), JsonNode.class);
        JsonNode fields = json.path("fields");
        JsonNode renderedFields = json.path("renderedFields");

        List<Attachment> attachments = Lists.newArrayList();
        for (JsonNode attachment : fields.path("attachment")) {
            // toDate gets null rendered fields here, so an attachment's date has no rendered text.
            attachments.add(new Attachment(attachment.path("id").asLong(), attachment.path("filename").textValue(),
                    toDate(attachment, null, "created"), null, URI.create(attachment.path("content").textValue())));
        }
        return Option.some(new Issue(json.path("id").asLong(), json.path("key").textValue(), fields.path("summary").textValue(),
                fields.path("project").path("id").asLong(), toDate(fields, renderedFields, "created"), toDate(fields, renderedFields, "updated"),
                toUser(fields.path("reporter")), toUser(fields.path("assignee")), fields.path("description").textValue(), attachments));
    }

    @Override
    public Option<File> getAttachmentFile(String userId, AcHost acHost, Attachment attachment) {
        // The content URL is absolute while AC.url takes a path on the host, so the host's base
        // URL is stripped; a base URL followed by /secure/attachment/10200/log.txt yields just
        // that path. removeStart leaves a URL on any other host whole.
        String path = StringUtils.removeStart(attachment.getContentUrl().toString(), acHost.getBaseUrl());
        WSResponse response = AC.url(path, acHost, Option.option(userId)).get().get(Utils.JIRA_TIMEOUT_MILLIS);
        if (response.getStatus() != 200) {
            Utils.LOGGER.error("Error retrieving the attachment '" + attachment.getFilename() + "' [" + response.getStatus() + "] " + response.getStatusText());
            return Option.none();
        }
        try {
            // Per the interface, the caller deletes this temporary file once it is done with it.
            File file = File.createTempFile("hercules-attachment-", ".tmp");
            FileUtils.copyInputStreamToFile(response.getBodyAsStream(), file);
            return Option.some(file);
        } catch (IOException e) {
            Utils.LOGGER.error("Error storing the attachment '" + attachment.getFilename() + "'", e);
            return Option.none();
        }
    }

    /**
     * When renderedFields is null or lacks the name, the rendered text is null; the raw field is
     * parsed with JIRA_DATE in every case.
     */
    private static RenderedDate toDate(JsonNode fields, JsonNode renderedFields, String name) {
        String pretty = renderedFields == null ? null : renderedFields.path(name).textValue();
        return new RenderedDate(JIRA_DATE.parseDateTime(fields.path(name).textValue()).toDate(), pretty);
    }

    /**
     * An absent reporter or assignee, or a JSON null such as an unassigned issue gives, is not an
     * object, so the user is null.
     */
    private static User toUser(JsonNode user) {
        return user.isObject() ? Json.fromJson(user, User.class) : null;
    }
}
