/*
 * Immutable copy of one user's vote on a match, holding its id, the voter's user id and the
 * rating. toVote builds it field by field from a stored HerculesMatchVote, and Match.toMatch calls
 * it once for each stored vote.
 */
package com.atlassian.addon.connect.hercules.service.model;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesMatchVote;

public class MatchVote {

    private final Long id;
    private final String userId;
    private final Integer rating;

    private MatchVote(Long id, String userId, Integer rating) {
        this.id = id;
        this.userId = userId;
        this.rating = rating;
    }

    public Long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public Integer getRating() {
        return rating;
    }

    public static MatchVote toVote(HerculesMatchVote input) {
        return new MatchVote(input.id, input.userId, input.rating);
    }

}
