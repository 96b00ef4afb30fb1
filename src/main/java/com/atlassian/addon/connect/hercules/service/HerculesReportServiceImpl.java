/*
 * Answers report questions about one issue's scan results and records users' votes on individual
 * matches, each call in its own JPA transaction scoped by the tenant key. hasResults and
 * getResults read the same scanned items by issue id. The two vote methods differ only in the
 * rating they pass to doVote, which creates or updates that user's vote on a match. Checked
 * failures from withTransaction are rethrown wrapped in RuntimeException.
 */
package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesMatch;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesMatchVote;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPluginInfo;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesScannedItem;
import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.Compatibility;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Singleton;

import play.db.jpa.JPA;

@Singleton
public class HerculesReportServiceImpl implements HerculesReportService {

    @Override
    public boolean hasResults(String userId, final AcHost acHost, final Long issueId) {
        try {
            return JPA.withTransaction(new play.libs.F.Function0<Boolean>() {
                @Override
                public Boolean apply() throws Throwable {
                    final List<HerculesScannedItem> scannedItems = HerculesScannedItem.findByIssueId(acHost.getKey(), issueId);

                    // True as soon as any scanned item has a match or a plugin marked
                    // NOT_COMPATIBLE; an issue with no scanned items gives false, as does one with
                    // no matches and no NOT_COMPATIBLE plugins.
                    return Iterables.any(scannedItems, new Predicate<HerculesScannedItem>() {
                        @Override
                        public boolean apply(HerculesScannedItem herculesScannedItem) {
                            return !herculesScannedItem.matches.isEmpty()
                                    || Iterables.any(herculesScannedItem.pluginInfos,
                                            new Predicate<HerculesPluginInfo>() {

                                                @Override
                                                public boolean apply(@Nullable HerculesPluginInfo herculesPluginInfo) {
                                                    return herculesPluginInfo.compatibility.equals(Compatibility.NOT_COMPATIBLE);
                                                }
                                            });
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    @Override
    public List<ScannedItem> getResults(String userId, final AcHost acHost, final Long issueId) {
        try {
            return JPA.withTransaction(new play.libs.F.Function0<List<ScannedItem>>() {
                @Override
                public List<ScannedItem> apply() throws Throwable {
                    // Lists.newArrayList copies the lazy transform at once, so every toScannedItem
                    // call runs inside the transaction and the caller gets a plain list.
                    return Lists.newArrayList(
                            Iterables.transform(
                                    HerculesScannedItem.findByIssueId(acHost.getKey(), issueId),
                                    new Function<HerculesScannedItem, ScannedItem>() {
                                        @Nullable
                                        @Override
                                        public ScannedItem apply(@Nullable HerculesScannedItem input) {
                                            return ScannedItem.toScannedItem(input);
                                        }
                                    }));
                }
            });
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    @Override
    public boolean validateAndUpVote(final String userId, final AcHost acHost, final Long issueId, final Long matchId) {
        // Passes +1 from HerculesPatternService.Votes; the down-vote method below passes -1.
        return doVote(userId, acHost, matchId, HerculesPatternService.Votes.UP_VOTED);
    }

    @Override
    public boolean validateAndDownVote(final String userId, final AcHost acHost, final Long issueId, final Long matchId) {
        return doVote(userId, acHost, matchId, HerculesPatternService.Votes.DOWN_VOTED);
    }

    private boolean doVote(final String userId, final AcHost acHost, final Long matchId, final int rating) {
        try {
            return JPA.withTransaction(new play.libs.F.Function0<Boolean>() {
                @Override
                public Boolean apply() throws Throwable {
                    // The match is looked up under this tenant's key; an unknown id gives false
                    // and nothing is written.
                    Option<HerculesMatch> match = HerculesMatch.findById(acHost.getKey(), matchId);
                    if (match.isDefined()) {
                        final Option<HerculesMatchVote> voteByUser = HerculesMatchVote.findByUser(matchId, userId);
                        // fold creates a vote only when this user has none for the match,
                        // otherwise it overwrites the old rating, so an up-vote followed by a
                        // down-vote leaves a rating of -1.
                        voteByUser.fold(new Supplier<HerculesMatchVote>() {
                            @Override
                            public HerculesMatchVote get() {
                                return HerculesMatchVote.create(acHost.getKey(), match.get(), userId, rating);
                            }
                        }, new Function<HerculesMatchVote, HerculesMatchVote>() {
                            @Override
                            public HerculesMatchVote apply(HerculesMatchVote vote) {
                                vote.rating = rating;
                                JPA.em().merge(vote);
                                return vote;
                            }
                        });
                        // True whether a vote was created or updated; the value fold returns is
                        // not needed.
                        return true;
                    }
                    return false;
                }
            });
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }
}
