/*
 * Combines a stored Project, which supplies the id, groups, update time, notification flag and
 * pattern sources, with a JiraProject that supplies the key and name, plus a precomputed
 * active-pattern count. Each getter delegates to one of the two objects, so the one it reads must
 * be non-null.
 */
package com.atlassian.addon.connect.hercules.service.model;

import com.atlassian.addon.connect.hercules.jira.model.JiraProject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class DisplayableProjectConfig {

    private final Project project; // stores all the actual config
    private JiraProject remoteProject; // used for settings like the name
    private final int activePatternCount;

    public DisplayableProjectConfig(Project project, JiraProject remoteProject, int activePatternCount) {
        this.project = project;
        this.remoteProject = remoteProject;
        this.activePatternCount = activePatternCount;
    }

    public Long getId() {
        return project.getId();
    }

    public String getKey() {
        return remoteProject.getKey();
    }

    public String getName() {
        return remoteProject.getName();
    }

    public String getResultViewersGroup() {
        return project.getResultViewersGroup();
    }

    public String getResultCreatorsGroup() {
        return project.getResultCreatorsGroup();
    }

    public Date getUpdated() {
        return project.getUpdated();
    }

    public boolean isSendNotifications() {
        return project.isSendNotifications();
    }

    /**
     * Copies the project's iterable into a new list on each call. For a Project from toProject,
     * this re-runs the lazy conversion and yields new PatternSource objects every time.
     */
    public List<PatternSource> getPatternSources() {
        return Lists.newArrayList(project.getPatternSources());
    }

    public int getActivePatternCount() {
        return activePatternCount;
    }
}
