/*
 * Answers both permission checks the same way. It loads the project as the user, allows when the
 * project is not configured, allows when the relevant group is empty, and otherwise allows only
 * when the user's JIRA groups contain that group name. Because UserService returns an empty list
 * on a JIRA error, an error denies whenever a group is set.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.service.model.Project;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class PermissionServiceImpl implements PermissionService {

    private final HerculesAdminService adminService;
    private final UserService userService;

    @Inject
    public PermissionServiceImpl(HerculesAdminService adminService, UserService userService) {
        this.adminService = adminService;
        this.userService = userService;
    }

    @Override
    public boolean isResultViewer(String userId, AcHost acHost, Long projectId) {
        Option<Project> project = adminService.getProjectById(userId, acHost, projectId);
        // The || short-circuits, so JIRA is asked for groups only when the project is configured;
        // for example, a viewers group of "" allows with no group lookup.
        return project.isEmpty() || isMember(userId, acHost, project.get().getResultViewersGroup());
    }

    @Override
    public boolean isResultCreator(String userId, AcHost acHost, Long projectId) {
        Option<Project> project = adminService.getProjectById(userId, acHost, projectId);
        return project.isEmpty() || isMember(userId, acHost, project.get().getResultCreatorsGroup());
    }

    private boolean isMember(String userId, AcHost acHost, String group) {
        // isEmpty is true only for null and "", so a whitespace-only group is checked as a name.
        // The membership match is exact and case-sensitive.
        return StringUtils.isEmpty(group) || userService.getAllGroups(userId, acHost).contains(group);
    }
}
