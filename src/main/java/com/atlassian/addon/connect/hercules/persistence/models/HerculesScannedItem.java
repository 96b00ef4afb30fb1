/*
 * Maps one scanned item to the herc_scanned_item table. An item is found by tenant, issue, entry
 * id, entry name and item type, and it owns the matches, plugin infos and property sets that point
 * back to it through their scannedItem field. The static finders and the delete methods all go
 * through JPA.em(), so they run only where Play has bound an entity manager, as inside
 * JPA.withTransaction. Removing an item cascades to its three child lists, while the delete
 * methods remove the children and leave the item row in place.
 */
package com.atlassian.addon.connect.hercules.persistence.models;

import com.atlassian.fugue.Option;

import java.util.Date;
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

/**
 * One scanned issue description, attachment or archive entry, with what its scan found.
 */
@Entity
@Table(name="herc_scanned_item")
@NamedQueries(
        {
                // All five parameters must match by equality, and the tenant condition keeps one
                // tenant's rows out of another tenant's lookups.
                @NamedQuery(
                        name = "HerculesScannedItem.findByIssueAndEntryId",
                        query = "SELECT h FROM HerculesScannedItem h where h.tenant = :tenant AND h.issueId = :issueId AND h.entryId = :entryId AND h.entryName = :entryName AND h.itemType = :itemType"
                ),
                @NamedQuery(
                        name = "HerculesScannedItem.findByIssueId",
                        query = "SELECT h FROM HerculesScannedItem h where h.tenant = :tenant AND h.issueId = :issueId"
                )
        }
)
@Getter
@Setter
public class HerculesScannedItem {

    // Filled from the herc_scanned_item_seq sequence when the entity is first persisted; it is
    // null before that.
    @Id
    @SequenceGenerator(name="herc_scanned_item_gen", sequenceName="herc_scanned_item_seq")
    @GeneratedValue(generator="herc_scanned_item_gen")
    public Long id;

    @Column(nullable = false)
    public String tenant;

    public Long issueId;

    public Long entryId;

    // Mapped to a TEXT column, so the schema puts no fixed length bound on the name.
    @Column(columnDefinition = "TEXT")
    public String entryName;

    public Date scanTime;

    // A primitive, so it is never null and defaults to 0; it is part of the lookup key in
    // findByIssueAndEntryId.
    public int itemType;

    @ManyToOne
    public HerculesProject project;

    // Owned by HerculesMatch.scannedItem. CascadeType.REMOVE deletes these rows when the item
    // itself is removed, but dropping them from this list alone deletes nothing.
    @OneToMany(mappedBy = "scannedItem", cascade = CascadeType.REMOVE)
    public List<HerculesMatch> matches;

    @OneToMany(mappedBy = "scannedItem", cascade = CascadeType.REMOVE)
    public List<HerculesPluginInfo> pluginInfos;

    @OneToMany(mappedBy = "scannedItem", cascade = CascadeType.REMOVE)
    public List<HerculesPropertySet> propertySets;

    // Returns the first row the query gives, or none when there is no row. The query has no ORDER
    // BY, so when several rows share the key, which one comes back is not fixed.
    public static Option<HerculesScannedItem> findByIssueAndEntryId(String tenant, Long issueId, Long entryId, String entryName, int itemType) {
        List<HerculesScannedItem> resultList = JPA.em().createNamedQuery("HerculesScannedItem.findByIssueAndEntryId", HerculesScannedItem.class)
                .setParameter("tenant", tenant)
                .setParameter("issueId", issueId)
                .setParameter("entryId", entryId)
                .setParameter("entryName", entryName)
                .setParameter("itemType", itemType)
                .getResultList();
        return resultList.isEmpty() ? Option.<HerculesScannedItem>none(HerculesScannedItem.class) : Option.option(resultList.get(0));
    }

    public static List<HerculesScannedItem> findByIssueId(String tenant, Long issueId) {
        return JPA.em().createNamedQuery("HerculesScannedItem.findByIssueId", HerculesScannedItem.class)
                .setParameter("tenant", tenant)
                .setParameter("issueId", issueId)
                .getResultList();
    }

    // Each match is removed through the entity manager first, because clearing the list alone
    // would not delete rows. The clear then keeps the loaded collection in step with the pending
    // deletes.
    public void deleteMatches() {
        for (HerculesMatch match : matches) {
            JPA.em().remove(match);
        }
        matches.clear();
    }

    // Uses the same steps as deleteMatches for property sets and plugin infos; the matches and the
    // item itself are left in place.
    public void deleteProperties() {
        for (HerculesPropertySet propertySet : propertySets) {
            JPA.em().remove(propertySet);
        }
        propertySets.clear();
        for (HerculesPluginInfo pluginInfo : pluginInfos) {
            JPA.em().remove(pluginInfo);
        }
        pluginInfos.clear();
    }
}
