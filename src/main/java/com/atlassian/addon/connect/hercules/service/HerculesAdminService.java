/*
 * Declares the per-host project configuration operations: listing projects that can still be
 * configured or already are, adding, editing, looking up, checking and removing configurations.
 * Add and edit return either the form carrying its errors on the left or the saved project on the
 * right.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesProjectForm;
import com.atlassian.addon.connect.hercules.jira.model.JiraProject;
import com.atlassian.addon.connect.hercules.service.model.DisplayableProjectConfig;
import com.atlassian.addon.connect.hercules.service.model.Project;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;

import java.util.List;

import play.data.Form;

/**
 * Controls the configuration of Hercules inside JIRA
 */
public interface HerculesAdminService {

    List<JiraProject> getConfigurableProjects(String userId, AcHost acHost);

    List<DisplayableProjectConfig> getConfiguredProjects(String userId, AcHost acHost);

    boolean canAddProjects(String userId, AcHost acHost);

    Either<Form<HerculesProjectForm>, Project> validateAndAdd(String userId, AcHost acHost, Form<HerculesProjectForm> projectForm);

    /**
     * Takes the configuration's own ID, whereas getProjectById takes the JIRA project ID.
     */
    Option<Project> getConfigById(String userId, AcHost acHost, Long id);

    Option<Project> getProjectById(String userId, AcHost acHost, Long id);

    Either<Form<HerculesProjectForm>, Project> validateAndEdit(String userId, AcHost acHost, Form<HerculesProjectForm> projectForm);

    void remove(String userId, AcHost acHost, Long configurationId);

    boolean isProjectConfigured(String userId, AcHost acHost, Long projectId);
}
