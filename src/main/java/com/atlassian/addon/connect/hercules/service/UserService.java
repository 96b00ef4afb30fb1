package com.atlassian.addon.connect.hercules.service;

import com.atlassian.connect.play.java.AcHost;

import java.util.List;

/**
 * Reads users from JIRA.
 */
public interface UserService {

    /**
     * The names of the user's groups; empty when JIRA answers with an error.
     */
    List<String> getAllGroups(String userId, AcHost acHost);
}
