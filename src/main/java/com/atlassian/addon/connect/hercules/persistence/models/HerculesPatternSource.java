/*
 * A JPA entity for table herc_pattern_src records one tenant's pattern source URL, its last
 * refresh time and its eagerly loaded HerculesPattern children. Static helpers create, find and
 * delete sources through Play's JPA.em(). Instance methods count the source's active patterns and
 * build a vote report. The report sums the vote ratings on each pattern's matches and returns the
 * ten highest or lowest totals. Deleting a source cascades to its patterns and from them to their
 * matches.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesPatternForm;
import com.atlassian.addon.connect.hercules.service.model.VoteReport;
import com.atlassian.fugue.Option;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import play.db.jpa.JPA;

@Entity
@Table(name = "herc_pattern_src")
@NamedQueries(
    {
        // No tenant filter: this query returns the sources of every tenant and backs the
        // no-argument findAll and removeAll.
        @NamedQuery(name = "HerculesPatternSource.findAllWithoutTenant", query="SELECT h FROM HerculesPatternSource h"),
        @NamedQuery(name = "HerculesPatternSource.findAll", query="SELECT h FROM HerculesPatternSource h where h.tenant = :tenant"),
        @NamedQuery(name = "HerculesPatternSource.findById", query="SELECT h FROM HerculesPatternSource h where h.tenant = :tenant and h.id = :id"),
        @NamedQuery(name = "HerculesPatternSource.topVoteReport", query = HerculesPatternSource.VOTE_REPORT + " DESC"),
        @NamedQuery(name = "HerculesPatternSource.bottomVoteReport", query = HerculesPatternSource.VOTE_REPORT + " ASC")
    }
)
public class HerculesPatternSource {

    // The ORDER BY clause deliberately ends without a direction so the named queries can append
    // DESC or ASC. The query uses inner joins from pattern to match to vote, so a pattern with no
    // votes yields no row. For example, votes of 1, 1 and -1 across one pattern's matches give a
    // sumRating of 1.
    final static String VOTE_REPORT = "SELECT hp.patternId, SUM(hmv.rating) as sumRating FROM HerculesPattern hp, HerculesMatch hm, HerculesMatchVote hmv where hp.tenant = :tenant AND hp.patternSource = :source AND hm.pattern = hp AND hmv.match = hm GROUP BY hp.patternId ORDER BY sumRating";
    @Id
    @SequenceGenerator(name = "herc_pattern_src_gen", sequenceName = "herc_pattern_src_seq")
    @GeneratedValue(generator = "herc_pattern_src_gen")
    public Long id;

    @Column(nullable=false)
    public String tenant;
    @Column(nullable=false, columnDefinition = "TEXT")
    public String patternSourceURL;

    public Date lastRefreshed;

    // Loading a source also loads every one of its patterns; removing the source, or dropping a
    // pattern from this list, deletes that pattern.
    @OneToMany(mappedBy = "patternSource", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true)
    public List<HerculesPattern> patterns;

    // Runs the count inside JPA.withTransaction, always for active patterns of this source and
    // tenant. Any Throwable from the transaction is rethrown wrapped in a RuntimeException.
    public int getActivePatternCount() {
        try {
            return JPA.withTransaction(new play.libs.F.Function0<Integer>() {
                @Override
                public Integer apply() throws Throwable {
                    return HerculesPattern.findActiveCount(tenant, true, HerculesPatternSource.this);
                }
            });
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    public List<VoteReport.Pattern> getVoteReport(boolean showTop) {
        List<VoteReport.Pattern> ret = Lists.newArrayList();
        // Unlike getActivePatternCount, this uses JPA.em() directly, so an entity manager must
        // already be bound. setMaxResults(10) caps the report at ten patterns.
        List<Object[]> result =JPA.em().createNamedQuery(showTop ? "HerculesPatternSource.topVoteReport" : "HerculesPatternSource.bottomVoteReport").setParameter("tenant", tenant).setParameter("source", this).setMaxResults(10).getResultList();
        // Iterables.transform is a lazy view; addAll copies it into the ArrayList so the returned
        // list holds built objects.
        Iterables.addAll(ret, Iterables.transform(result, new Function<Object[], VoteReport.Pattern>() {
            @Override
            public VoteReport.Pattern apply(Object[] columns) {
                // Each row is [patternId, sumRating]; the Long cast relies on SUM returning a Long
                // for the rating type.
                return new VoteReport.Pattern((String) columns[0], (Long) columns[1]);
            }
        }));
        return ret;
    }

    public static List<HerculesPatternSource> findAll() {
        return JPA.em().createNamedQuery("HerculesPatternSource.findAllWithoutTenant", HerculesPatternSource.class).getResultList();
    }

    public static List<HerculesPatternSource> findAll(String tenant) {
        return JPA.em().createNamedQuery("HerculesPatternSource.findAll", HerculesPatternSource.class).setParameter("tenant", tenant).getResultList();
    }

    // The tenant filter means an id belonging to another tenant yields none rather than that
    // source.
    public static Option<HerculesPatternSource> findById(String tenant, Long id) {
        List<HerculesPatternSource> resultList = JPA.em().createNamedQuery("HerculesPatternSource.findById", HerculesPatternSource.class).setParameter("tenant", tenant).setParameter("id", id).getResultList();
        return resultList.isEmpty() ? Option.none(HerculesPatternSource.class) : Option.option(resultList.get(0));
    }

    public static HerculesPatternSource create(String tenant, HerculesPatternForm herculesPatternForm) {
        HerculesPatternSource patternSource = new HerculesPatternSource();
        patternSource.tenant = tenant;
        patternSource.patternSourceURL = herculesPatternForm.patternSourceURL;
        JPA.em().persist(patternSource);
        // Make sure its written so we can refresh on it.
        JPA.em().flush();
        // Reloads the state from the database so fields not set here, such as patterns, reflect
        // what is stored; lastRefreshed stays null.
        JPA.em().refresh(patternSource);
        return patternSource;
    }

    // Spans all tenants; each remove cascades to patterns and their matches, with the deletes
    // issued when the context flushes.
    public static void removeAll() {
        for(HerculesPatternSource herculesPatternSource : findAll()) {
            JPA.em().remove(herculesPatternSource);
        }
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTenant() {
        return this.tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getPatternSourceURL() {
        return this.patternSourceURL;
    }

    public void setPatternSourceURL(String patternSourceURL) {
        this.patternSourceURL = patternSourceURL;
    }

    public Date getLastRefreshed() {
        return this.lastRefreshed;
    }

    public void setLastRefreshed(Date lastRefreshed) {
        this.lastRefreshed = lastRefreshed;
    }

    public List<HerculesPattern> getPatterns() {
        return this.patterns;
    }

    public void setPatterns(List<HerculesPattern> patterns) {
        this.patterns = patterns;
    }

}
