/*
 * Guice module that binds each service interface the add-on injects to its implementation,
 * thirteen bindings in all. Scope comes from the implementation classes: those marked @Singleton,
 * such as the config, pattern and report services, get one instance per injector. That is what
 * makes the config cache and the pattern service's synchronized methods shared by all callers.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.jira.IssueRetriever;
import com.atlassian.addon.connect.hercules.jira.IssueRetrieverImpl;
import com.atlassian.addon.connect.hercules.jira.ProjectRetriever;
import com.atlassian.addon.connect.hercules.jira.ProjectRetrieverImpl;
import com.atlassian.addon.connect.hercules.persistence.MatchResultsPersister;
import com.atlassian.addon.connect.hercules.persistence.MatchResultsPersisterImpl;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;
import com.atlassian.sisyphus.SisyphusPropertyMatcherImpl;
import com.atlassian.sisyphus.marketplace.MarketPlaceService;
import com.atlassian.sisyphus.marketplace.MarketPlaceServiceImpl;
import com.google.inject.AbstractModule;

public class HerculesModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(HerculesConfigService.class).to(HerculesConfigServiceImpl.class);
        bind(MatchResultsPersister.class).to(MatchResultsPersisterImpl.class);
        bind(IssueRetriever.class).to(IssueRetrieverImpl.class);
        bind(ProjectRetriever.class).to(ProjectRetrieverImpl.class);
        bind(HerculesAdminService.class).to(HerculesAdminServiceImpl.class);
        bind(HerculesScanService.class).to(HerculesScanServiceImpl.class);
        bind(HerculesReportService.class).to(HerculesReportServiceImpl.class);
        bind(HerculesPatternService.class).to(HerculesPatternServiceImpl.class);
        bind(PermissionService.class).to(PermissionServiceImpl.class);
        bind(UserService.class).to(UserServiceImpl.class);
        bind(HerculesCommentService.class).to(HerculesCommentServiceImpl.class);
        // MarketPlaceService and SisyphusPropertyMatcher come from the sisyphus library but are
        // bound here the same way as the add-on's own services.
        bind(MarketPlaceService.class).to(MarketPlaceServiceImpl.class);
        bind(SisyphusPropertyMatcher.class).to(SisyphusPropertyMatcherImpl.class);
    }
}
