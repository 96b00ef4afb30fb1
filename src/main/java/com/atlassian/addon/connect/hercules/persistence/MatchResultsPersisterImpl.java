/*
 * Saves the outcome of a scan batch through the current JPA entity manager. For each scan result
 * it finds or creates the scanned-item row and stamps it with the batch time. An existing row has
 * its old matches and properties cleared first, so the new rows replace them rather than adding to
 * them. It then persists a match row for each pattern set whose pattern is stored for the tenant,
 * plus one row per property set and per plugin. Finally it flushes, reloads the item and converts
 * it for the returned list, which keeps the input order.
 */
package com.atlassian.addon.connect.hercules.persistence;

import com.atlassian.addon.connect.hercules.matcher.ScanResult;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesMatch;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPattern;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPluginInfo;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesProject;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPropertySet;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesScannedItem;
import com.atlassian.addon.connect.hercules.scanitem.IssueDescriptionScanItem;
import com.atlassian.addon.connect.hercules.scanitem.ScanItem;
import com.atlassian.addon.connect.hercules.service.model.ScannedItem;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.PluginInfo;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.PropertyScanResult;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.fugue.Option;
import com.atlassian.sisyphus.PatternMatchSet;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import play.db.jpa.JPA;

@Singleton
public class MatchResultsPersisterImpl implements MatchResultsPersister {

    @Override
    public Iterable<ScannedItem> storeResults(final String tenant, final Long projectId, Iterable<ScanResult> results) {
        List<ScannedItem> ret = Lists.newArrayList();
        // The project is looked up once per call and read only when a new scanned item has to be
        // created.
        final Option<HerculesProject> project = HerculesProject.findByProjectId(tenant, projectId);
        // One timestamp is shared by every item written or updated in this call.
        final Date now = new Date();
        for (final ScanResult result : results) {
            final ScanItem scanItem = result.getScanItem();

            // Issue descriptions are stored as item type 0, all other items as 1.
            int itemType = ScannedItem.ATTACHMENT_TYPE;
            if (scanItem instanceof IssueDescriptionScanItem) {
                itemType = ScannedItem.ISSUE_TYPE;
            }

            // The item type is part of the lookup key, so an issue description and an attachment
            // with the same name are kept as separate rows.
            Option<HerculesScannedItem> itemOption = HerculesScannedItem.findByIssueAndEntryId(tenant, scanItem.getIssueID(), scanItem.getParentID(), scanItem.getFullName(), itemType);
            // With fold, the Supplier runs when no row exists and creates one; the Function runs
            // on an existing row and resets it for this scan.
            final HerculesScannedItem item = itemOption.fold(new Supplier<HerculesScannedItem>() {
                @Override
                public HerculesScannedItem get() {
                    HerculesScannedItem scannedItem = new HerculesScannedItem();
                    scannedItem.issueId = scanItem.getIssueID();
                    scannedItem.tenant = tenant;
                    scannedItem.entryId = scanItem.getParentID();
                    scannedItem.entryName = scanItem.getFullName();
                    scannedItem.scanTime = now;
                    // A new item requires the project to be stored already for this tenant,
                    // because the value is taken straight from the Option.
                    scannedItem.project = project.get();
                    int itemType = ScannedItem.ATTACHMENT_TYPE;
                    if (scanItem instanceof IssueDescriptionScanItem) {
                        itemType = ScannedItem.ISSUE_TYPE;
                    }
                    scannedItem.itemType = itemType;
                    // Persisting makes the new item managed, so the match, property and plugin
                    // rows below can refer to it.
                    JPA.em().persist(scannedItem);
                    return scannedItem;
                }
            }, new Function<HerculesScannedItem, HerculesScannedItem>() {
                @Override
                public HerculesScannedItem apply(HerculesScannedItem herculesScannedItem) {
                    herculesScannedItem.scanTime = now;
                    // Old results are removed before new ones are added. Without this, a rescan
                    // would keep the earlier matches and properties alongside the new ones.
                    herculesScannedItem.deleteMatches();
                    herculesScannedItem.deleteProperties();
                    JPA.em().merge(herculesScannedItem);
                    return herculesScannedItem;
                }
            });

            Iterable<PatternMatchSet> matches = result.getMatches();
            for (PatternMatchSet matchSet : matches) {
                String patternId = matchSet.getPattern().getId();
                // Patterns are resolved per tenant. A match set whose pattern is not stored is
                // logged and skipped, and the item itself is still saved.
                Option<HerculesPattern> patternResult = HerculesPattern.findByPatternId(tenant, patternId);
                if (patternResult.isDefined()) {
                    HerculesMatch hercMatch = new HerculesMatch();
                    hercMatch.scannedItem = item;
                    hercMatch.firstLine = matchSet.getFirstMatchedLine();
                    hercMatch.lastLine = matchSet.getLastMatchedLine();
                    hercMatch.numMatches = matchSet.getMatchCount();
                    hercMatch.pattern = patternResult.get();
                    hercMatch.tenant = tenant;
                    JPA.em().persist(hercMatch);
                } else {
                    Utils.LOGGER.error("Could not find persisted pattern for id '" + patternId + "'.");
                }
            }
            Iterable<PropertyScanResult> propertyResults = result.getPropertyResults();
            for (PropertyScanResult propertyResult : propertyResults) {
                Multimap<String, Map<String, String>> properties = propertyResult.getPropertySets();

                // entries() yields each key and value pair separately. A title mapped to two
                // property maps therefore produces two property-set rows with that title.
                for (Map.Entry<String, Map<String, String>> propertySetRaw : properties.entries()) {
                    HerculesPropertySet propertySet = new HerculesPropertySet();
                    propertySet.title = propertySetRaw.getKey();
                    propertySet.properties.putAll(propertySetRaw.getValue());
                    propertySet.scannedItem = item;
                    JPA.em().persist(propertySet);
                }

                for (PluginInfo pluginInfo : propertyResult.getPlugins()) {
                    HerculesPluginInfo dbPluginInfo = new HerculesPluginInfo();
                    dbPluginInfo.key = pluginInfo.getKey();
                    dbPluginInfo.name = pluginInfo.getName();
                    dbPluginInfo.scannedItem = item;
                    dbPluginInfo.userInstalled = pluginInfo.isUserInstalled();
                    dbPluginInfo.vendor = pluginInfo.getVendor();
                    dbPluginInfo.vendorUrl = pluginInfo.getVendorUrl();
                    dbPluginInfo.version = pluginInfo.getVersion();
                    dbPluginInfo.compatibility = pluginInfo.getCompatibility();
                    JPA.em().persist(dbPluginInfo);
                }
            }

            // Flushing writes the pending inserts and deletes. The refresh then reloads the item
            // from the database, so the conversion reads the rows just written.
            JPA.em().flush();
            JPA.em().refresh(item);
            ret.add(ScannedItem.toScannedItem(item));
        }
        return ret;
    }
}
