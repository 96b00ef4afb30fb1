/*
 * Holds the id, key and name that Jackson reads from JIRA's project JSON; NAME_COMPARATOR puts
 * projects in name order.
 */
package com.atlassian.addon.connect.hercules.jira.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Comparator;

/**
 * A JIRA project as JIRA's REST API describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraProject {

    /**
     * Compares with String.compareTo, which is case-sensitive, so uppercase names sort before
     * lowercase ones.
     */
    public static final Comparator<JiraProject> NAME_COMPARATOR = new Comparator<JiraProject>() {
        @Override
        public int compare(JiraProject first, JiraProject second) {
            return first.getName().compareTo(second.getName());
        }
    };

    private Long id;

    private String key;

    private String name;

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
