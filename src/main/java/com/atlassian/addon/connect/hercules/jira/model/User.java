package com.atlassian.addon.connect.hercules.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A JIRA user as JIRA's REST API describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private String name;

    private String displayName;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
