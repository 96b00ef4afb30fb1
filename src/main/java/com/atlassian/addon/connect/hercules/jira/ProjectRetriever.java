package com.atlassian.addon.connect.hercules.jira;

import com.atlassian.addon.connect.hercules.jira.model.JiraProject;
import com.atlassian.connect.play.java.AcHost;

import java.util.List;

/**
 * Reads projects from JIRA.
 */
public interface ProjectRetriever {

    /**
     * The projects the user can browse; empty when JIRA answers with an error.
     */
    List<JiraProject> getAllProjects(String userId, AcHost acHost);
}
