/*
 * Records one user's rating of one match, tagged with the tenant. findByUser finds a vote by match
 * id and user id, joining through the match entity. create stores a new vote and returns it after
 * reloading it from the database. The two methods use the current JPA entity manager. create does
 * not check for an existing vote, so callers that want one vote per user must call findByUser
 * first.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

import com.atlassian.fugue.Option;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import play.db.jpa.JPA;

@Entity
@Table(name="herc_match_vote")
@NamedQueries(
        {
                @NamedQuery(
                        name = "HerculesMatchVote.findByUser",
                        query = "SELECT hmv FROM HerculesMatchVote hmv, HerculesMatch hm where hmv.match = hm AND hm.id = :matchId AND hmv.userId = :userId"
                )
        }
)
@Getter
@Setter
public class HerculesMatchVote {
    @Id
    @SequenceGenerator(name="herc_match_vote_gen", sequenceName="herc_match_vote_seq")
    @GeneratedValue(generator="herc_match_vote_gen")
    public Long id;

    @Column(nullable = false)
    public String tenant;

    public String userId;
    public Integer rating;

    @ManyToOne
    public HerculesMatch match;

    // If several votes exist for the same match and user, only the first returned row is used.
    public static Option<HerculesMatchVote> findByUser(Long matchId, String userId) {
        List<HerculesMatchVote> resultList = JPA.em().createNamedQuery("HerculesMatchVote.findByUser", HerculesMatchVote.class)
                .setParameter("matchId", matchId)
                .setParameter("userId", userId)
                .getResultList();
        return resultList.isEmpty() ? Option.<HerculesMatchVote>none(HerculesMatchVote.class) : Option.option(resultList.get(0));
    }

    public static HerculesMatchVote create(String tenant, HerculesMatch match, String userId, int rating) {
        HerculesMatchVote vote = new HerculesMatchVote();
        vote.tenant = tenant;
        vote.match = match;
        vote.userId = userId;
        vote.rating = rating;
        JPA.em().persist(vote);
        // Flushing makes the insert happen now, so the generated id is set. The refresh then
        // reloads the vote's stored state before it is returned.
        JPA.em().flush();
        JPA.em().refresh(vote);
        return vote;
    }
}
