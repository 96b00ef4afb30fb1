/*
 * Pairs a pattern source with two lists of vote tallies, passed in as topVoted and bottomVoted, in
 * which each entry pairs a patternId with a vote count. The lists are kept as given. Inside
 * VoteReport, Pattern means the nested tally type, not the model Pattern class of the same
 * package.
 */
package com.atlassian.addon.connect.hercules.service.model;

import java.util.List;

public class VoteReport {

    private final PatternSource source;
    private final List<Pattern> topVoted, bottomVoted;

    public static class Pattern {

        private final String patternId;
        private final long votes;

        public Pattern(String patternId, long votes) {
            this.patternId = patternId;
            this.votes = votes;
        }

        public String getPatternId() {
            return patternId;
        }

        public long getVotes() {
            return votes;
        }
    }

    public VoteReport(PatternSource source, List<Pattern> topVoted, List<Pattern> bottomVoted) {
        this.source = source;
        this.topVoted = topVoted;
        this.bottomVoted = bottomVoted;
    }

    public PatternSource getSource() {
        return source;
    }

    public List<Pattern> getTopVoted() {
        return topVoted;
    }

    public List<Pattern> getBottomVoted() {
        return bottomVoted;
    }
}
