package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.connect.play.java.AcHost;

import java.util.List;

public interface HerculesScanService {

    /**
     * Scans a JIRA issue for known patterns.
     *
     * @param issue The JIRA issue to scan.
     *
     */
    public void scanIssue(String userId, AcHost acHost, Issue issue);

    /**
     * Scans some items from a JIRA issue. This uses the matchers directly, so if you allow file extensions, it's your responsibility to ensure the file is not too
     * large.
     */
    public void scanItems(String userId, AcHost acHost, Issue issue, List<ScanItem> scanItems);

    /**
     * Returns a list of the Matchers that are registered to Hercules where the matching keys are to be used in the {@link #scanItems(String, AcHost, Issue, java.util.List)}
     * method.
     */
    public List<String> getMatcherTypes(AcHost acHost);

    /**
     * Helper method that returns the Matcher Key that Hercules would use to scan this item. This is useful for calling
     * {@link #scanItems(String, AcHost, Issue, java.util.List)}.
     *
     * @return Returns <code>null</code> if no matcher was found for this kind of file.
     */
    public String detectMatcher(AcHost acHost, Issue issue, Attachment attachment);

}
