/*
 * Read-only view of one stored match between a pattern and a scanned item: the match count, the
 * first and last line, the matched Pattern and its votes. toMatch is the only way to build one; it
 * copies a HerculesMatch and converts its pattern and votes. Matches order by the pattern's page
 * name, which ScannedItem uses to sort its list.
 */
package com.atlassian.addon.connect.hercules.service.model;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesMatch;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesMatchVote;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

public class Match implements Comparable<Match> {

    private final Long id;
    private final Integer numMatches;
    private final Integer firstLine;
    private final Integer lastLine;
    private final Pattern pattern;
    private final List<MatchVote> votes;

    private Match(Long id, Integer numMatches, Integer firstLine, Integer lastLine, Pattern
            pattern, List<MatchVote> votes) {
        this.id = id;
        this.numMatches = numMatches;
        this.firstLine = firstLine;
        this.lastLine = lastLine;
        this.pattern = pattern;
        this.votes = votes;
    }

    public Long getId() {
        return id;
    }

    public Integer getNumMatches() {
        return numMatches;
    }

    public Integer getFirstLine() {
        return firstLine;
    }

    public Integer getLastLine() {
        return lastLine;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public List<MatchVote> getVotes() {
        return votes;
    }

    /**
     * Not cached: each call delegates to HerculesMatch.findUserRating with this match's id.
     */
    public int getUserRating() {
        return HerculesMatch.findUserRating(id);
    }

    public static Match toMatch(HerculesMatch input) {
        List<MatchVote> votes = Lists.newArrayList();
        // A null vote collection gives an empty list instead of null.
        if (input.votes != null) {
            Iterables.addAll(votes, Iterables.transform(input.votes, new Function<HerculesMatchVote, MatchVote>() {
                @Nullable
                @Override
                public MatchVote apply(HerculesMatchVote input) {
                    return MatchVote.toVote(input);
                }
            }));
        }
        return new Match(input.id, input.numMatches, input.firstLine, input.lastLine,
                Pattern.toPattern(input.pattern), votes);
    }

    @Override
    public int compareTo(Match other) {
        // Compares page names only, so matches with the same page name compare as equal. A null
        // pattern or page name on either side throws NullPointerException.
        return this.getPattern().getPageName().compareTo(other.getPattern().getPageName());
    }
}
