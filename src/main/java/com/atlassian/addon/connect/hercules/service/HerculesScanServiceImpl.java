/*
 * Runs the pattern scan of one JIRA issue and stores what it finds. scanIssue checks that the
 * issue's project is configured, turns a non-blank description and each attachment into scan
 * items, passes them to scan, and asks the comment service to comment when the project sends
 * notifications. scanItems runs scan on items the caller already chose, with no project check and
 * no comment. scan loads the project's pattern source, downloads attachments that hold no file
 * yet, runs every matcher the factory makes for each item, persists all results in one transaction
 * and deletes the downloaded files.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.jira.IssueRetriever;
import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.matcher.AttachmentMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.DefaultHerculesPatternMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.HerculesPatternMatcher;
import com.atlassian.addon.connect.hercules.matcher.ScanResult;
import com.atlassian.addon.connect.hercules.persistence.MatchResultsPersister;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.scanitem.FixedTypeItemDecorator;
import com.atlassian.addon.connect.hercules.scanitem.IssueDescriptionScanItem;
import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.addon.connect.hercules.service.model.Project;
import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

import play.db.jpa.JPA;

/**
 * Holds only final references set at construction, so one instance is shared by all requests.
 */
@Singleton
public class HerculesScanServiceImpl implements HerculesScanService {

    private final HerculesAdminService adminService;
    private final HerculesPatternService patternService;
    private final HerculesConfigService configService;
    private final HerculesCommentService commentService;
    private final IssueRetriever issueRetriever;
    private final MatchResultsPersister resultsPersister;
    /**
     * Handed to every matcher factory built in createMatcherFactory.
     */
    private final SisyphusPropertyMatcher propertyMatcher;

    @Inject
    public HerculesScanServiceImpl(HerculesAdminService adminService, HerculesPatternService patternService,
                                   HerculesConfigService configService, HerculesCommentService commentService,
                                   IssueRetriever issueRetriever, MatchResultsPersister resultsPersister,
                                   SisyphusPropertyMatcher propertyMatcher) {
        this.adminService = adminService;
        this.patternService = patternService;
        this.configService = configService;
        this.commentService = commentService;
        this.issueRetriever = issueRetriever;
        this.resultsPersister = resultsPersister;
        this.propertyMatcher = propertyMatcher;
    }

    @Override
    public void scanIssue(String userId, AcHost acHost, Issue issue) {
        // Looked up as the calling user. An unconfigured project ends the scan before anything is
        // fetched or stored.
        Option<Project> project = adminService.getProjectById(userId, acHost, issue.getProjectId());
        if (project.isEmpty()) {
            Utils.LOGGER.info("Issue '" + issue.getKey() + "' is not in a configured project, it is not scanned.");
            return;
        }

        List<ScanItem> scanItems = Lists.newArrayList();
        // isNotBlank skips a null, empty or whitespace-only description, so such an issue yields
        // attachment items only.
        if (StringUtils.isNotBlank(issue.getDescription())) {
            scanItems.add(new IssueDescriptionScanItem(issue));
        }
        for (Attachment attachment : issue.getAttachments()) {
            scanItems.add(new AttachmentScanItem(issue, attachment));
        }

        Iterable<ScannedItem> results = scan(userId, acHost, issue, scanItems);
        // The comment service gets the stored results; with notifications off, no comment is asked
        // for.
        if (project.get().isSendNotifications()) {
            commentService.addIssueComment(userId, acHost, issue, results);
        }
    }

    /**
     * The results are stored but not returned, and no comment is posted.
     */
    @Override
    public void scanItems(String userId, AcHost acHost, Issue issue, List<ScanItem> scanItems) {
        scan(userId, acHost, issue, scanItems);
    }

    @Override
    public List<String> getMatcherTypes(AcHost acHost) {
        // A fresh factory is built on each call, so the list follows the tenant's current
        // configuration.
        return Lists.newArrayList(createMatcherFactory(acHost).getAvailableMatcherTypes());
    }

    @Override
    public String detectMatcher(AcHost acHost, Issue issue, Attachment attachment) {
        // A throwaway attachment item is used only to pick a factory; null comes back when no
        // matcher type fits the attachment.
        AttachmentMatcherFactory factory = createMatcherFactory(acHost).getMatcherFactory(new AttachmentScanItem(issue, attachment));
        return factory == null ? null : factory.getTypeName();
    }

    /**
     * Fetches the attachments into temporary files, runs every matcher made for each item and stores all results in
     * one transaction. The temporary files are deleted afterwards, whatever happened.
     */
    private Iterable<ScannedItem> scan(final String userId, final AcHost acHost, final Issue issue, List<ScanItem> scanItems) {
        final SisyphusPatternSource patterns = patternService.getPatterns(userId, acHost, issue.getProjectId());
        final DefaultHerculesPatternMatcherFactory matcherFactory = createMatcherFactory(acHost);
        // Only files downloaded here go into this list, so the finally block deletes those and
        // never a file the attachment already held.
        final List<File> files = Lists.newArrayList();
        try {
            final List<ScanResult> results = Lists.newArrayList();
            for (ScanItem scanItem : scanItems) {
                Attachment attachment = getAttachment(scanItem);
                // Items that are not attachments have a null attachment and are matched as they
                // are.
                if (attachment != null && attachment.getFile() == null) {
                    Option<File> file = issueRetriever.getAttachmentFile(userId, acHost, attachment);
                    // An attachment that cannot be fetched is skipped entirely: no matcher runs
                    // and nothing is stored for it.
                    if (file.isEmpty()) {
                        continue;
                    }
                    files.add(file.get());
                    // Matchers read the content through the attachment, so the file is set on it
                    // before createMatcher runs.
                    attachment.setFile(file.get());
                }
                // Each matcher yields one ScanResult; an item for which the factory makes no
                // matcher adds nothing.
                for (HerculesPatternMatcher matcher : matcherFactory.createMatcher(patterns, scanItem)) {
                    results.add(matcher.match());
                }
            }
            // Matching has finished before the transaction starts, so only the storing runs inside
            // it, and a failed store rolls back all results of this scan together.
            return JPA.withTransaction(new play.libs.F.Function0<Iterable<ScannedItem>>() {
                @Override
                public Iterable<ScannedItem> apply() throws Throwable {
                    return resultsPersister.storeResults(acHost.getKey(), issue.getProjectId(), results);
                }
            });
        } catch (Throwable t) {
            // Any failure from downloading, matching or storing, checked or not, is rethrown
            // unchecked with the issue key, and the finally block still deletes the files.
            throw new RuntimeException("Error scanning the issue '" + issue.getKey() + "'", t);
        } finally {
            for (File file : files) {
                // A file that cannot be deleted is only logged, so the cleanup never replaces the
                // result or the exception being thrown.
                if (!file.delete()) {
                    Utils.LOGGER.warn("Could not delete the temporary file " + file.getAbsolutePath());
                }
            }
        }
    }

    private DefaultHerculesPatternMatcherFactory createMatcherFactory(AcHost acHost) {
        // Reads the configuration on each call, so a changed configuration applies from the next
        // call on.
        return new DefaultHerculesPatternMatcherFactory(configService.getConfig(acHost), propertyMatcher);
    }

    /**
     * One FixedTypeItemDecorator layer is unwrapped and its inner item is asked for the
     * attachment; any other item that is not an AttachmentScanItem gives null.
     */
    private static Attachment getAttachment(ScanItem scanItem) {
        if (scanItem instanceof FixedTypeItemDecorator) {
            return ((FixedTypeItemDecorator) scanItem).getScanItem().getAttachment();
        }
        return scanItem instanceof AttachmentScanItem ? ((AttachmentScanItem) scanItem).getAttachment() : null;
    }
}
