/*
 * Stores one pattern's hits in one scanned item: the match count, the first and last matched line,
 * and the tenant. Users' ratings for the match are kept as vote rows. Deleting a match also
 * deletes its votes. findUserRating reads the current user's rating in its own transaction.
 * findById looks a match up by tenant and id.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

import com.atlassian.addon.connect.hercules.service.HerculesPatternService;
import com.atlassian.connect.play.java.AC;
import com.atlassian.fugue.Option;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import play.db.jpa.JPA;
import play.libs.F;

@Entity
@Table(name="herc_match")
@NamedQueries(
        {
                @NamedQuery(
                        name = "HerculesMatch.findById",
                        query = "SELECT h FROM HerculesMatch h where h.tenant = :tenant AND h.id = :id"
                )
        }
)
@Getter
@Setter
public class HerculesMatch {

    @Id
    @SequenceGenerator(name="herc_match_gen", sequenceName="herc_match_seq")
    @GeneratedValue(generator="herc_match_gen")
    public Long id;

    @Column(nullable = false)
    public String tenant;

    public Integer numMatches;

    public Integer firstLine;

    public Integer lastLine;

    @ManyToOne
    public HerculesScannedItem scannedItem;

    @ManyToOne
    public HerculesPattern pattern;

    // Removing a match cascades to its votes, and a vote dropped from this list is deleted as an
    // orphan.
    @OneToMany(mappedBy = "match", cascade=CascadeType.REMOVE, orphanRemoval=true)
    public List<HerculesMatchVote> votes;

    // Looks up the vote of the user taken from the current request context. If that user has no
    // vote, it returns HerculesPatternService.Votes.NO_RATING.
    public static int findUserRating(final Long matchId) {
        try {
            // JPA.withTransaction declares Throwable. Any failure is therefore rethrown as an
            // unchecked RuntimeException, so callers need no throws clause.
            return JPA.withTransaction(new F.Function0<Integer>() {
                @Override
                public Integer apply() throws Throwable {
                    Option<HerculesMatchVote> vote = HerculesMatchVote.findByUser(matchId, AC.getUser().getOrNull());
                    if (vote.isEmpty()) {
                        return HerculesPatternService.Votes.NO_RATING;
                    }
                    return vote.get().rating;
                }
            });
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    // Matches only when both the tenant and the id agree. If the query returns several rows, the
    // first is used.
    public static Option<HerculesMatch> findById(String tenant, Long matchId) {
        List<HerculesMatch> resultList = JPA.em().createNamedQuery("HerculesMatch.findById", HerculesMatch.class)
                .setParameter("tenant", tenant)
                .setParameter("id", matchId)
                .getResultList();
        return resultList.isEmpty() ? Option.<HerculesMatch>none(HerculesMatch.class) : Option.option(resultList.get(0));
    }
}
