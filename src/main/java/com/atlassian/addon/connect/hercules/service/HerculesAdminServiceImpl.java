/*
 * Manages one host's project configurations by combining stored HerculesProject records with the
 * projects the user can browse through ProjectRetriever. Each read and write runs inside a JPA
 * transaction. Add and edit first validate the form's pattern sources and groups, recording
 * failures with form.reject, then create or edit the record and return it as a Project. Lookups
 * and the configured check catch any failure, log it and answer none or false, while add and edit
 * turn a failure into a form error.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesProjectForm;
import com.atlassian.addon.connect.hercules.jira.ProjectRetriever;
import com.atlassian.addon.connect.hercules.jira.model.JiraProject;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPatternSource;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesProject;
import com.atlassian.addon.connect.hercules.service.model.DisplayableProjectConfig;
import com.atlassian.addon.connect.hercules.service.model.Project;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Suppliers;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import play.data.Form;
import play.db.jpa.JPA;

@Singleton
public class HerculesAdminServiceImpl implements HerculesAdminService {

    /**
     * Source of the JIRA projects the user can browse, used both to filter configurable projects
     * and to pair configurations with their JIRA details.
     */
    private final ProjectRetriever projectRetriever;
    /**
     * Supplies the user's groups, against which the form's result groups are checked.
     */
    private final UserService userService;

    @Inject
    public HerculesAdminServiceImpl(ProjectRetriever projectRetriever, UserService userService) {
        this.projectRetriever = projectRetriever;
        this.userService = userService;
    }

    @Override
    public List<JiraProject> getConfigurableProjects(final String userId, final AcHost acHost) {
        // Declared outside the transaction callback, which returns nothing, so the callback fills
        // it and it can be sorted and returned afterwards.
        final List<JiraProject> allProjects = Lists.newArrayList();

        JPA.withTransaction(new play.libs.F.Callback0() {
            @Override
            public void invoke() throws Throwable {
                //a list of IDs for all the projects which are already configured
                final Iterable<Long> allConfiguredProjectIds =
                        Iterables.transform(HerculesProject.findAll(acHost.getKey()), new Function<HerculesProject, Long>() {
                    @Override
                    public Long apply(HerculesProject input) {
                        return input.projectId;
                    }
                });

                final Iterable<JiraProject> allBrowseableProjects = projectRetriever.getAllProjects(userId, acHost);
                Iterables.addAll(allProjects, Iterables.filter(allBrowseableProjects, new Predicate<JiraProject>() {
                    @Override
                    public boolean apply(@Nullable JiraProject input) {
                        // Keeps a project only if no stored configuration has its ID, e.g.
                        // browsable IDs 10, 11 and 12 with 11 configured leave 10 and 12.
                        return !Iterables.contains(allConfiguredProjectIds,  input.getId());
                    }
                }));
            }
        });

        // Sorted after the transaction by JiraProject.NAME_COMPARATOR, so the returned order
        // follows that comparator rather than the order JIRA returned.
        Collections.sort(allProjects, JiraProject.NAME_COMPARATOR);
        return allProjects;
    }

    @Override
    public List<DisplayableProjectConfig> getConfiguredProjects(final String userId, final AcHost acHost) {
        final List<DisplayableProjectConfig> ret = Lists.newArrayList();

        JPA.withTransaction(new play.libs.F.Callback0() {
            @Override
            public void invoke() throws Throwable {
                final Iterable<HerculesProject> allProjects = HerculesProject.findAll(acHost.getKey());
                // Built once per call so each stored configuration finds its JIRA project by ID
                // instead of scanning the remote list.
                final Map<Long, JiraProject> remoteProjects = getProjectIdMap(userId, acHost);


                for (HerculesProject project : allProjects) {
                    //for the time being, just filter out any configuration we have for things which no longer exist in JIRA
                    //and not allow the editing of those
                    if (remoteProjects.containsKey(project.projectId)) {
                        // Sums active patterns over the project's sources, e.g. sources with 3 and
                        // 5 active patterns give 8.
                        int patternCount = 0;
                        for (HerculesPatternSource patternSource : project.patternSources) {
                            patternCount += patternSource.getActivePatternCount();
                        }
                        // Pairs the converted configuration with its JIRA project; configurations
                        // whose project the user can no longer browse were skipped above and never
                        // appear.
                        ret.add(new DisplayableProjectConfig(Project.toProject(project), remoteProjects.get(project.projectId), patternCount));
                    }
                }
            }
        });

        return ret;
    }

    public boolean canAddProjects(String userId, AcHost acHost) {
        // True when at least one browsable project has no configuration yet; this runs the full
        // listing, including the JIRA call and the sort, only to test for emptiness.
        return getConfigurableProjects(userId, acHost).size() > 0;
    }

    public Either<Form<HerculesProjectForm>, Project> validateAndAdd(
            final String userId, final AcHost acHost, final Form<HerculesProjectForm> form) {
        final HerculesProjectForm projectForm = form.get();

        List<JiraProject> configurableProjects = getConfigurableProjects(userId, acHost);
        // This check fails both for a project that already has a configuration and for one the
        // user cannot browse, since neither is in the configurable list.
        if (isProjectNotConfigurable(projectForm, configurableProjects)) {
            //existing config
            form.reject("Project with id '" + projectForm.projectId + "' has already been configured.");
            return Either.left(form);
        }

        try {
            // Validation and creation share one transaction, so the pattern sources checked and
            // those attached to the new record are read together.
            return JPA.withTransaction(new play.libs.F.Function0<Either<Form<HerculesProjectForm>, Project>>() {
                @Override
                public Either<Form<HerculesProjectForm>, Project> apply() throws Throwable {
                    // The form now carries the errors added by isValidProjectConfig and is
                    // returned on the left without creating anything.
                    if (!isValidProjectConfig(userId, acHost, form)) {
                        return Either.left(form);
                    }

                    List<HerculesPatternSource> patternSources = getHerculesPatternSourcesForIds(projectForm, acHost);
                    return Either.right(Project.toProject(HerculesProject.create(acHost.getKey(), projectForm, patternSources)));
                }
            });
        } catch (Throwable t) {
            // Any exception thrown inside the transaction, including one from create, becomes a
            // form-level error carrying the exception message, so the caller gets a left result
            // instead of an exception.
            form.reject("Unknown error saving project " + t.getMessage());
            return Either.left(form);
        }

    }

    public Option<Project> getConfigById(final String userId, final AcHost acHost, final Long id) {
        try {
            return JPA.withTransaction(new play.libs.F.Function0<Option<Project>>() {
                @Override
                public Option<Project> apply() throws Throwable {
                    // fold maps an absent record to none and a found one to some Project, so the
                    // conversion happens before the transaction ends.
                    return HerculesProject.findById(acHost.getKey(), id).fold(Suppliers.ofInstance(Option.<Project>none()),
                            new Function<HerculesProject, Option<Project>>() {
                                @Nullable
                                @Override
                                public Option<Project> apply(@Nullable HerculesProject input) {
                                    return Option.some(Project.toProject(input));
                                }
                            }
                    );
                }
            });
        } catch (Throwable t) {
            // Errors are logged and reported as none, so a caller cannot tell a failure from a
            // missing configuration.
            Utils.LOGGER.error("Unknown error retrieving project with config id '" + id + "'", t);
            return Option.none();
        }
    }

    public Option<Project> getProjectById(final String userId, final AcHost acHost, final Long projectId) {
        try {
            return JPA.withTransaction(new play.libs.F.Function0<Option<Project>>() {
                @Override
                public Option<Project> apply() throws Throwable {
                    // Same lookup as getConfigById but keyed by the JIRA project ID within this
                    // host.
                    return HerculesProject.findByProjectId(acHost.getKey(), projectId).fold(Suppliers.ofInstance(Option.<Project>none()),
                            new Function<HerculesProject, Option<Project>>() {
                                @Nullable
                                @Override
                                public Option<Project> apply(@Nullable HerculesProject input) {
                                    return Option.some(Project.toProject(input));
                                }
                            }
                    );
                }
            });
        } catch (Throwable t) {
            Utils.LOGGER.error("Unknown error retrieving project with id '" + projectId + "'", t);
            // As in getConfigById, a failure is indistinguishable from no configuration for that
            // project.
            return Option.none();
        }
    }

    @Override
    public Either<Form<HerculesProjectForm>, Project> validateAndEdit(
            final String userId, final AcHost acHost, final Form<HerculesProjectForm> form) {
        // Unlike validateAndAdd, there is no configurable-project check here, because a project
        // already configured is excluded from that list and would always be rejected.
        final HerculesProjectForm projectForm = form.get();

        try {
            return JPA.withTransaction(new play.libs.F.Function0<Either<Form<HerculesProjectForm>, Project>>() {
                @Override
                public Either<Form<HerculesProjectForm>, Project> apply() throws Throwable {
                    if (!isValidProjectConfig(userId, acHost, form)) {
                        return Either.left(form);
                    }

                    List<HerculesPatternSource> patternSources = getHerculesPatternSourcesForIds(projectForm, acHost);
                    // Resolves the selected sources the same way as add and hands them to
                    // HerculesProject.edit with the host key and form.
                    return Either.right(Project.toProject(HerculesProject.edit(acHost.getKey(), projectForm, patternSources)));
                }
            });
        } catch (Throwable t) {
            form.reject("Unknown error saving project " + t.getMessage());
            return Either.left(form);
        }
    }

    @Override
    public void remove(String userId, final AcHost acHost, final Long configurationId) {
        JPA.withTransaction(new play.libs.F.Callback0() {
            @Override
            public void invoke() throws Throwable {
                // Removal is scoped by the host key, so the ID is looked up among this host's
                // configurations.
                HerculesProject.remove(acHost.getKey(), configurationId);
            }
        });
    }

    @Override
    public boolean isProjectConfigured(String userId, final AcHost acHost, final Long projectId) {
        // Starts false so that a failed lookup, after being logged, answers not configured.
        boolean isConfigured = false;

        try {
            isConfigured = JPA.withTransaction(new play.libs.F.Function0<Boolean>() {
                @Override
                public Boolean apply() throws Throwable {
                    return HerculesProject.findByProjectId(acHost.getKey(), projectId).isDefined();
                }
            });
        } catch (Throwable t) {
            Utils.LOGGER.error("Unknown error checking for project configuration with id '" + projectId + "'", t);
        }

        return isConfigured;
    }

    private boolean isValidProjectConfig(final String userId, final AcHost acHost, final Form<HerculesProjectForm> form) {
        // Collects every problem rather than stopping at the first, so the form can show all
        // errors at once; the result is true only when the form has no errors at all, including
        // any present before this call.
        final HerculesProjectForm projectForm = form.get();

        //at least 1 pattern
        if (projectForm.patternSourceIds.size() == 0) {
            // An empty selection is rejected here, and the loop below then has nothing to check.
            form.reject("patternSourceIds", "Please select at least one valid pattern source.");
        }

        // Lazy view over the host's pattern source IDs; each contains call below rescans it.
        Iterable<Long> allSourceIds = Iterables.transform(HerculesPatternSource.findAll(acHost.getKey()),
                new Function<HerculesPatternSource, Long>() {
                    @Override
                    public Long apply(HerculesPatternSource input) {
                        return input.id;
                    }
                });

        for (Long patternSourceId : projectForm.patternSourceIds) {
            // Each unknown ID adds its own error, e.g. selected IDs 4 and 99 with only 4 stored
            // give one error naming 99.
            if (!Iterables.contains(allSourceIds, patternSourceId)) {
                form.reject("patternSourceIds", "Pattern Source with id '" + patternSourceId + "' is not a valid pattern source. Only select from the valid sources above.");
            }
        }

        // Fetched once from the user service and reused for both group checks.
        List<String> allGroups = userService.getAllGroups(userId, acHost);
        // An empty group name is accepted as no group; a non-empty name must exactly match one of
        // the user's groups.
        if (!projectForm.resultCreatorsGroup.equals("") && !allGroups.contains(projectForm.resultCreatorsGroup)) {
            form.reject("resultCreatorsGroup", "Please specify a valid group.");
        }

        if (!projectForm.resultViewersGroup.equals("") && !allGroups.contains(projectForm.resultViewersGroup)) {
            form.reject("resultViewersGroup", "Please specify a valid group.");
        }

        return !form.hasErrors();
    }

    private List<HerculesPatternSource> getHerculesPatternSourcesForIds(HerculesProjectForm projectForm, AcHost acHost) {
        // Resolves each selected ID to its stored source, dropping IDs that find nothing; a
        // duplicated ID adds its source twice.
        List<HerculesPatternSource> patternSources = Lists.newArrayList();
        for (Long patternSourceId : projectForm.patternSourceIds) {
            Option<HerculesPatternSource> byId = HerculesPatternSource.findById(acHost.getKey(), patternSourceId);
            if (byId.isDefined()) {
                patternSources.add(byId.get());
            }
        }
        return patternSources;
    }

    private boolean isProjectNotConfigurable(final HerculesProjectForm projectForm, List<JiraProject> configurableProjects) {
        // True when no configurable project has the form's project ID; since equals is called on
        // the JIRA project's ID, a null form ID never matches and counts as not configurable.
        return !Iterables.any(configurableProjects, new Predicate<JiraProject>() {
            @Override
            public boolean apply(JiraProject project) {
                return project.getId().equals(projectForm.projectId);
            }
        });
    }

    private Map<Long, JiraProject> getProjectIdMap(String userId, AcHost acHost) {
        // Maps each browsable project by ID; if the same ID arrived twice, the later project
        // replaces the earlier.
        Iterable<JiraProject> projects = projectRetriever.getAllProjects(userId, acHost);
        Map<Long, JiraProject> ret = Maps.newHashMap();

        for (JiraProject project : projects) {
            ret.put(project.getId(), project);
        }
        return ret;
    }
}
