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

/**
 * Entity for table herc_pattern. Each row belongs to a tenant and may belong to a pattern source.
 * Two instances are equal when their patternId values are equal, whatever their id or tenant.
 */
@play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
@Entity
@Table(name = "herc_pattern")
@NamedQueries(
    {
        // Every query here filters by tenant, so rows from other tenants are never returned.
        // patternId is not declared unique, so findByPatternId may match several rows.
        @NamedQuery(name = "HerculesPattern.findByPatternId", query="SELECT h FROM HerculesPattern h where h.tenant = :tenant AND h.patternId = :patternId"),
        @NamedQuery(name = "HerculesPattern.findActive", query="SELECT h FROM HerculesPattern h where h.tenant = :tenant AND h.active = :active AND h.patternSource = :source"),
        @NamedQuery(name = "HerculesPattern.findActiveCount", query="SELECT COUNT(h) FROM HerculesPattern h where h.tenant = :tenant AND h.active = :active AND h.patternSource = :source")
    }
)
public class HerculesPattern {

    @Id
    @SequenceGenerator(name = "herc_pattern_gen", sequenceName = "herc_pattern_seq")
    @GeneratedValue(generator = "herc_pattern_gen")
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public Long id;

    @Column(nullable=false)
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String tenant;

    @ManyToOne
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public HerculesPatternSource patternSource;

    @Column(nullable=false)
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String patternId;
    @Column(columnDefinition = "TEXT")
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String pageName;
    @Column(columnDefinition = "TEXT")
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String regex;
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String sourceId;
    @Column(columnDefinition = "TEXT")
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public String url;
    @Column(nullable=false)
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public boolean active;
    // Mapped by HerculesMatch.pattern, so this side does not own the foreign key. Removing a
    // pattern also deletes its matches, and a match dropped from this list is deleted at flush.
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "pattern")
    @play.core.enhancers.PropertiesEnhancer.GeneratedGetAccessor
    @play.core.enhancers.PropertiesEnhancer.GeneratedSetAccessor
    public List<HerculesMatch> matches;

    // Returns none when no row matches. If several rows share the patternId, the first is taken,
    // and with no ORDER BY it is not fixed which one.
    public static Option<HerculesPattern> findByPatternId(String tenant, String patternId) {
        List<HerculesPattern> resultList = JPA.em().createNamedQuery("HerculesPattern.findByPatternId", HerculesPattern.class)
                .setParameter("tenant", tenant)
                .setParameter("patternId", patternId).getResultList();
        return resultList.isEmpty() ? Option.none(HerculesPattern.class) : Option.option(resultList.get(0));
    }

    // The active flag is a parameter, so passing false lists the inactive patterns of the source.
    public static List<HerculesPattern> findActive(String tenant, boolean active, HerculesPatternSource source) {
        return JPA.em().createNamedQuery("HerculesPattern.findActive", HerculesPattern.class)
                .setParameter("tenant", tenant).setParameter("active", active).setParameter("source", source).getResultList();
    }

    // JPA returns COUNT as a Long, so the result is read through Number and narrowed to int. A
    // count above Integer.MAX_VALUE would wrap. COUNT always yields exactly one row, so
    // getSingleResult does not throw for zero matches.
    public static int findActiveCount(String tenant, boolean active, HerculesPatternSource source) {
        return ((Number)JPA.em().createNamedQuery("HerculesPattern.findActiveCount", Number.class).setParameter("tenant", tenant).setParameter("active", active).setParameter("source", source).getSingleResult()).intValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HerculesPattern that = (HerculesPattern) o;

        if (patternId != null ? !patternId.equals(that.patternId) : that.patternId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing patternId alone, with 0 for null.
        return patternId != null ? patternId.hashCode() : 0;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public Long getId() {
        return this.id;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setId(Long id) {
        this.id = id;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getTenant() {
        return this.tenant;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public HerculesPatternSource getPatternSource() {
        return this.patternSource;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setPatternSource(HerculesPatternSource patternSource) {
        this.patternSource = patternSource;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getPatternId() {
        return this.patternId;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setPatternId(String patternId) {
        this.patternId = patternId;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getPageName() {
        return this.pageName;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getRegex() {
        return this.regex;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setRegex(String regex) {
        this.regex = regex;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getSourceId() {
        return this.sourceId;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public String getUrl() {
        return this.url;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setUrl(String url) {
        this.url = url;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public boolean getActive() {
        return this.active;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setActive(boolean active) {
        this.active = active;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public List<HerculesMatch> getMatches() {
        return this.matches;
    }

    @play.core.enhancers.PropertiesEnhancer.GeneratedAccessor
    public void setMatches(List<HerculesMatch> matches) {
        this.matches = matches;
    }

}
