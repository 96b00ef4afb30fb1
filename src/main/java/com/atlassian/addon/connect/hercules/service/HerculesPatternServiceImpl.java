/*
 * Turns stored pattern sources into matcher input and keeps them in step with their remote XML
 * documents. getPatterns gathers a project's sources, refreshes any that are over an hour old, and
 * wraps each source's active patterns in its own map-backed source. validateAndAdd creates a
 * source from a form URL and loads it at once, and synchronizeAllSources refreshes every stored
 * source. All three paths end in loadPatterns, which runs inside the caller's JPA transaction.
 * Refreshes through synchronizeSource lock the singleton instance, so they run one at a time.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesPatternForm;
import com.atlassian.addon.connect.hercules.matcher.SimpleMappedPatternSource;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPattern;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPatternSource;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesProject;
import com.atlassian.addon.connect.hercules.service.model.PatternSource;
import com.atlassian.addon.connect.hercules.service.model.VoteReport;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.sisyphus.RemoteXmlPatternSource;
import com.atlassian.sisyphus.SisyphusPattern;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPatternSourceDecorator;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Singleton;

import play.data.Form;
import play.db.jpa.JPA;

@Singleton
public class HerculesPatternServiceImpl implements HerculesPatternService {
    private static final long MAX_PATTERN_AGE = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    @Override
    public SisyphusPatternSource getPatterns(final String userId, final AcHost acHost, final Long projectId) {
        // Filled inside the first transaction and read in the second, so the project's pattern
        // sources are iterated while that first transaction is open.
        final List<HerculesPatternSource> sources = Lists.newArrayList();

        JPA.withTransaction(new play.libs.F.Callback0() {
            @Override
            public void invoke() throws Throwable {
                Option<HerculesProject> project = HerculesProject.findByProjectId(acHost.getKey(), projectId);
                if (project.isDefined()) {
                    sources.addAll(project.get().patternSources);
                } else {
                    Utils.LOGGER.info("No hercules project configured for project with id '" + projectId + "'.");
                }
            }
        });

        // An empty list is not an error: the second transaction then adds nothing and the caller
        // gets an empty decorator.
        if (sources.isEmpty()) {
            Utils.LOGGER.info("No pattern sources are currently configured for project with id '" + projectId + "'.");
        }

        final SisyphusPatternSourceDecorator patternSources = new SisyphusPatternSourceDecorator();

        JPA.withTransaction(new play.libs.F.Callback0() {
            @Override
            public void invoke() throws Throwable {

                for (HerculesPatternSource source : sources) {
                    // Never-refreshed sources (null date) and ones refreshed over an hour ago are
                    // fetched again before their patterns are read, so the query below sees the
                    // refreshed rows.
                    if (isTooOld(source.lastRefreshed)) {
                        // The source was read in the transaction above; it is refreshed as part of this one.
                        synchronizeSource(JPA.em().merge(source));
                    }

                    // A fresh map per source keeps each source's patterns in a separate
                    // SimpleMappedPatternSource; within one source a repeated patternId keeps only
                    // the last pattern put.
                    final Map<String, SisyphusPattern> tempPatterns = Maps.newHashMap();

                    // Only active patterns for this tenant and source are copied, so patterns that
                    // loadPatterns marked inactive drop out of matching.
                    final List<HerculesPattern> activePatterns = HerculesPattern.findActive(acHost.getKey(), true, source);
                    for (HerculesPattern herculesPattern : activePatterns) {
                        SisyphusPattern pattern = new SisyphusPattern();
                        pattern.setId(herculesPattern.patternId);
                        pattern.setPageName(herculesPattern.pageName);
                        pattern.setRegex(herculesPattern.regex);
                        pattern.setSourceID(herculesPattern.sourceId);
                        pattern.setURL(herculesPattern.url);
                        tempPatterns.put(herculesPattern.patternId, pattern);
                    }

                    patternSources.add(new SimpleMappedPatternSource(tempPatterns));
                }
            }
        });
        return patternSources;
    }

    @Override
    public Iterable<PatternSource> getAllPatterns(final String userId, final AcHost acHost) {
        try {
            // withTransaction declares Throwable, so checked failures are rethrown wrapped in
            // RuntimeException; the other query methods use the same wrapping.
            return JPA.withTransaction(new play.libs.F.Function0<Iterable<PatternSource>>() {
                @Override
                public Iterable<PatternSource> apply() throws Throwable {
                    // Iterables.transform returns a lazy view: each stored source is converted by
                    // toPatternSource as the caller iterates the result, not when this method
                    // returns.
                    return Iterables.transform(HerculesPatternSource.findAll(acHost.getKey()), new Function<HerculesPatternSource, PatternSource>() {
                        @Nullable
                        @Override
                        public PatternSource apply(@Nullable HerculesPatternSource input) {
                            return PatternSource.toPatternSource(input);
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    @Override
    public Either<Form<HerculesPatternForm>, PatternSource> validateAndAdd(final String userId, final AcHost acHost, final Form<HerculesPatternForm> form) {
        // Form-level errors short-circuit before any URL is opened; the form goes back unchanged
        // as the left side.
        if (form.hasErrors()) {
            return Either.left(form);
        } else {
            final HerculesPatternForm pattern = form.get();
            try {
                // Anything thrown from here on, by URL parsing, the remote pattern source or the
                // transaction, is caught below and reported on the patternSourceURL field.
                RemoteXmlPatternSource xmlPatterns = new RemoteXmlPatternSource(new URL(pattern.patternSourceURL));

                // Converted after the commit: the active pattern count is read in a transaction of its own.
                return Either.right(PatternSource.toPatternSource(JPA.withTransaction(new play.libs.F.Function0<HerculesPatternSource>() {
                    @Override
                    public HerculesPatternSource apply() throws Throwable {
                        HerculesPatternSource patternSource = HerculesPatternSource.create(acHost.getKey(), pattern);
                        loadPatterns(patternSource, xmlPatterns);
                        return patternSource;
                    }
                })));
            } catch (Throwable t) {
                form.reject("patternSourceURL", "Invalid pattern URL specified: " + t.getMessage());
                return Either.left(form);
            }
        }
    }

    private boolean isTooOld(Date lastRefreshed) {
        // A null date means loadPatterns has not yet stamped this source, so it counts as stale.
        if (lastRefreshed == null)
            return true;
        long ageMillis = System.currentTimeMillis() - lastRefreshed.getTime();
        // Strictly greater: a source refreshed exactly 60 minutes ago (3,600,000 ms) is still
        // fresh, while one refreshed 61 minutes ago (3,660,000 ms) is stale.
        return ageMillis > MAX_PATTERN_AGE;
    }

    @Override
    public synchronized void synchronizeAllSources() {
        // One transaction covers every source of every tenant, since findAll is called without a
        // tenant key; a fetch failure is logged by synchronizeSource and the loop moves on, but
        // other exceptions propagate out of withTransaction. The method holds the instance lock,
        // and because Java monitors are reentrant, the nested synchronizeSource calls do not
        // block.
        JPA.withTransaction(new play.libs.F.Callback0() {
            @Override
            public void invoke() throws Throwable {
                List<HerculesPatternSource> sources = HerculesPatternSource.findAll();
                for (HerculesPatternSource source : sources) {
                    synchronizeSource(source);
                }
            }
        });
    }

    /**
     * Returns the vote report for a specific pattern source
     */
    @Override
    public Option<VoteReport> getVoteReport(final String userId, final AcHost acHost, final Long patternSourceId) {
        try {
            return JPA.withTransaction(new play.libs.F.Function0<Option<VoteReport>>() {
                @Override
                public Option<VoteReport> apply() throws Throwable {
                    Option<HerculesPatternSource> source = HerculesPatternSource.findById(acHost.getKey(), patternSourceId);
                    if (source.isDefined()) {
                        // Called with true for the top-voted list and false for the bottom-voted
                        // list, both from the same loaded source.
                        List<VoteReport.Pattern> topVoted = source.get().getVoteReport(true);
                        List<VoteReport.Pattern> bottomVoted = source.get().getVoteReport(false);
                        return Option.some(new VoteReport(PatternSource.toPatternSource(source.get()), topVoted, bottomVoted));
                    } else {
                        // No source for this tenant key and id yields none, not an exception.
                        return Option.none();
                    }
                }
            });
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }

    }

    /**
     * Locks the singleton, so getPatterns and synchronizeAllSources never refresh through here at
     * the same time; the caller must already be inside a JPA transaction because loadPatterns uses
     * JPA.em().
     */
    private synchronized void synchronizeSource(HerculesPatternSource source) {
        String patternSourceURL = source.patternSourceURL;
        try {
            RemoteXmlPatternSource xmlPatternSource = new RemoteXmlPatternSource(new URL(patternSourceURL));
            loadPatterns(source, xmlPatternSource);
        } catch (IOException e) {
            Utils.LOGGER.error("Unabled to synchronise pattern source from location '" + patternSourceURL + "'.", e);
        } catch (ClassNotFoundException e) {
            Utils.LOGGER.error("Unabled to synchronise pattern source from location '" + patternSourceURL + "'.", e);
        }
    }

    /**
     * Reconciles the stored patterns of one source with the remote set in two passes, then stamps
     * lastRefreshed. Stored patterns are never deleted: one missing from the remote set or with an
     * invalid regex is only marked inactive. Example: stored A and B, remote A and C where C's
     * regex is "null": A is updated and active, B becomes inactive, C is stored inactive, and
     * activeCount ends at 1.
     */
    private void loadPatterns(HerculesPatternSource source, RemoteXmlPatternSource xmlPatternSource) {
        Utils.LOGGER.info("Refreshing pattern source from '" + source.patternSourceURL + "'...");
        int activeCount = 0;

        // Update existing patterns
        List<HerculesPattern> existingPatterns = source.patterns;

        // Collects every stored id, active or not, so the second pass never inserts another row
        // for a pattern that already exists.
        Set<String> existingPatternStringIds = Sets.newHashSet();
        for (HerculesPattern dbPattern : existingPatterns) {
            SisyphusPattern pattern = xmlPatternSource.getPattern(dbPattern.patternId);

            existingPatternStringIds.add(dbPattern.patternId);

            // The fields are copied only when the remote copy is present and valid, so a pattern
            // that becomes inactive keeps its last stored fields.
            if (pattern != null && isValidRegex(pattern)) {
                dbPattern.pageName = pattern.getPageName();
                dbPattern.regex = pattern.getRegex();
                dbPattern.sourceId = pattern.getSourceID();
                dbPattern.url = pattern.getURL();
                dbPattern.active = true;

                JPA.em().merge(dbPattern);
                activeCount++;
            } else {
                dbPattern.active = false;
                JPA.em().merge(dbPattern);
            }
        }

        // Add new patterns
        for (SisyphusPattern pattern : xmlPatternSource) {
            // Only add pattern if it's new
            if (!existingPatternStringIds.contains(pattern.getId())) {
                HerculesPattern dbPattern = new HerculesPattern();
                dbPattern.pageName = pattern.getPageName();
                dbPattern.patternId = pattern.getId();
                dbPattern.regex = pattern.getRegex();
                dbPattern.sourceId = pattern.getSourceID();
                dbPattern.tenant = source.tenant;
                dbPattern.url = pattern.getURL();
                dbPattern.patternSource = source;
                boolean isValid = isValidRegex(pattern);
                // Invalid patterns are still persisted, inactive, so their ids count as existing
                // on the next refresh and are not inserted again.
                dbPattern.active = isValid;
                JPA.em().persist(dbPattern);
                if (isValid) {
                    activeCount++;
                }
            }
        }

        source.lastRefreshed = new Date();

        // flush writes the merges and persists now, and refresh then reloads the source from the
        // database, so the pattern total in the log reflects what was written.
        JPA.em().merge(source);
        JPA.em().flush();
        JPA.em().refresh(source);
        Utils.LOGGER.info("Successfully updated " + activeCount + " patterns from '" + source.patternSourceURL + "' of a total of " + source.patterns.size() + " patterns.");
    }

    private boolean isValidRegex(SisyphusPattern pattern) {
        // A pattern is invalid only when its regex text is exactly "null"; nothing else about the
        // regex is checked here.
        return !pattern.getRegex().equals("null");
    }

}
