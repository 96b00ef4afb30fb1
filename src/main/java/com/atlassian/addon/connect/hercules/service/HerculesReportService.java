/*
 * Declares per-issue report operations for a tenant: whether an issue's scans found anything, the
 * scanned items themselves, and recording a user's up or down vote on a match.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.atlassian.connect.play.java.AcHost;

import java.util.List;

public interface HerculesReportService {

    boolean hasResults(String userId, final AcHost acHost, final Long issueId);

    List<ScannedItem> getResults(String userId, AcHost acHost, Long issueId);

    boolean validateAndUpVote(String userId, final AcHost acHost, final Long issueId, final Long matchId);
    boolean validateAndDownVote(String userId, final AcHost acHost, final Long issueId, final Long matchId);

}
