package com.atlassian.addon.connect.hercules.service;

import com.atlassian.connect.play.java.AcHost;

/**
 * Decides who sees a project's results and whose issue events have scans run. An empty group, or a project that is
 * not configured, lets everyone.
 */
public interface PermissionService {

    /**
     * Whether the user may see and vote on the results of the JIRA project: a member of its resultViewersGroup.
     */
    boolean isResultViewer(String userId, AcHost acHost, Long projectId);

    /**
     * Whether the user's issue events in the JIRA project have scans run: a member of its resultCreatorsGroup.
     */
    boolean isResultCreator(String userId, AcHost acHost, Long projectId);
}
