/*
 * Service-level view of a stored HerculesProject: its ids, the groups for viewing and creating
 * results, the update time, the notification flag and its pattern sources. toProject copies the
 * plain fields and wraps the stored pattern-source collection in a lazy Guava transform, so each
 * PatternSource is built only when the iterable is walked, and again on every walk.
 * DisplayableProjectConfig reads this object to show a project's settings.
 */
package com.atlassian.addon.connect.hercules.service.model;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesPatternSource;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesProject;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Date;

import javax.annotation.Nullable;

public class Project {
    private final Long id;
    private final Long projectId;
    private final String resultViewersGroup;
    private final String resultCreatorsGroup;
    private final Date updated;
    private final boolean sendNotifications;
    /**
     * A live view over the stored collection, not a copy, so it reflects that collection each time
     * it is iterated.
     */
    private Iterable<PatternSource> patternSources;

    private Project(Long id, Long projectId, String resultViewersGroup, String resultCreatorsGroup, Date updated, boolean sendNotifications, Iterable<PatternSource> patternSources) {
        this.id = id;
        this.projectId = projectId;
        this.resultViewersGroup = resultViewersGroup;
        this.resultCreatorsGroup = resultCreatorsGroup;
        this.updated = updated;
        this.sendNotifications = sendNotifications;
        this.patternSources = patternSources;
    }

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getResultViewersGroup() {
        return resultViewersGroup;
    }

    public String getResultCreatorsGroup() {
        return resultCreatorsGroup;
    }

    public Date getUpdated() {
        return updated;
    }

    public boolean isSendNotifications() {
        return sendNotifications;
    }

    public Iterable<PatternSource> getPatternSources() {
        return patternSources;
    }

    public static Project toProject(HerculesProject project) {
        project.patternSources.size(); // touch the collection so it is loaded before the lazy transform
        // Iterables.transform applies the function only during iteration. Each pass calls
        // toPatternSource again on the stored items and yields new PatternSource objects.
        Iterable<PatternSource> sources = Iterables.transform(project.patternSources, new Function<HerculesPatternSource, PatternSource>() {
            @Nullable
            @Override
            public PatternSource apply(@Nullable HerculesPatternSource input) {
                return PatternSource.toPatternSource(input);
            }
        });

        return new Project(project.id,
                project.projectId,
                project.resultViewersGroup,
                project.resultCreatorsGroup,
                project.updated,
                project.sendNotifications,
                sources);
    }
}
