/*
 * A JPA entity for table herc_pattern holds one pattern per tenant: an identifier, a page name, a
 * regex, a source id, a url and an active flag. Each pattern belongs to a HerculesPatternSource
 * and owns its HerculesMatch rows. The static finders run named queries through Play's JPA.em(),
 * so they need an entity manager bound to the current thread, as inside a Play JPA transaction.
 * Equality and hashing rest on patternId alone.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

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

import play.db.jpa.JPA;

@Entity
@Table(name = "herc_pattern")
@NamedQueries(
    {
        // Nothing in the mapping makes the tenant and patternId pair unique, so this query can
        // return several rows and the finder keeps only one.
        @NamedQuery(name = "HerculesPattern.findByPatternId", query="SELECT h FROM HerculesPattern h where h.tenant = :tenant AND h.patternId = :patternId"),
        @NamedQuery(name = "HerculesPattern.findActive", query="SELECT h FROM HerculesPattern h where h.tenant = :tenant AND h.active = :active AND h.patternSource = :source"),
        @NamedQuery(name = "HerculesPattern.findActiveCount", query="SELECT COUNT(h) FROM HerculesPattern h where h.tenant = :tenant AND h.active = :active AND h.patternSource = :source")
    }
)
public class HerculesPattern {

    @Id
    @SequenceGenerator(name = "herc_pattern_gen", sequenceName = "herc_pattern_seq")
    @GeneratedValue(generator = "herc_pattern_gen")
    public Long id;

    @Column(nullable=false)
    public String tenant;

    // Owning side of the relation that HerculesPatternSource.patterns maps by "patternSource", so
    // the foreign key lives in this table.
    @ManyToOne
    public HerculesPatternSource patternSource;

    @Column(nullable=false)
    public String patternId;
    @Column(columnDefinition = "TEXT")
    public String pageName;
    @Column(columnDefinition = "TEXT")
    public String regex;
    public String sourceId;
    @Column(columnDefinition = "TEXT")
    public String url;
    @Column(nullable=false)
    public boolean active;
    // Removing a pattern removes its matches, and a match dropped from this list is deleted when
    // the context flushes.
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "pattern")
    public List<HerculesMatch> matches;

    // Returns none when no row matches; with several matches it takes the first, and the query has
    // no ORDER BY, so which one comes first is not fixed.
    public static Option<HerculesPattern> findByPatternId(String tenant, String patternId) {
        List<HerculesPattern> resultList = JPA.em().createNamedQuery("HerculesPattern.findByPatternId", HerculesPattern.class)
                .setParameter("tenant", tenant)
                .setParameter("patternId", patternId).getResultList();
        return resultList.isEmpty() ? Option.none(HerculesPattern.class) : Option.option(resultList.get(0));
    }

    // The active flag is a parameter, so the same query also lists inactive patterns of a tenant
    // and source.
    public static List<HerculesPattern> findActive(String tenant, boolean active, HerculesPatternSource source) {
        return JPA.em().createNamedQuery("HerculesPattern.findActive", HerculesPattern.class)
                .setParameter("tenant", tenant).setParameter("active", active).setParameter("source", source).getResultList();
    }

    public static int findActiveCount(String tenant, boolean active, HerculesPatternSource source) {
        // JPQL COUNT yields a numeric row, read as Number and narrowed to int with intValue.
        return JPA.em().createNamedQuery("HerculesPattern.findActiveCount", Number.class).setParameter("tenant", tenant).setParameter("active", active).setParameter("source", source).getSingleResult().intValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HerculesPattern that = (HerculesPattern) o;

        // Only patternId is compared; id, tenant and source are ignored, and two patterns with
        // null patternId count as equal.
        if (patternId != null ? !patternId.equals(that.patternId) : that.patternId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: the hash uses patternId only, with 0 for a null patternId, so equal
        // patterns share a hash.
        return patternId != null ? patternId.hashCode() : 0;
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

    public HerculesPatternSource getPatternSource() {
        return this.patternSource;
    }

    public void setPatternSource(HerculesPatternSource patternSource) {
        this.patternSource = patternSource;
    }

    public String getPatternId() {
        return this.patternId;
    }

    public void setPatternId(String patternId) {
        this.patternId = patternId;
    }

    public String getPageName() {
        return this.pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getRegex() {
        return this.regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<HerculesMatch> getMatches() {
        return this.matches;
    }

    public void setMatches(List<HerculesMatch> matches) {
        this.matches = matches;
    }

}
