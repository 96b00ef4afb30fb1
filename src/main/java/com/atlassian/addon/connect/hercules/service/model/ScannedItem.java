/*
 * Read-only view of one scanned item, either the issue itself or one attachment as told by
 * itemType. It holds when and what was scanned, its pattern matches, and the properties and plugin
 * details found. toScannedItem builds it from a HerculesScannedItem, converts matches, plugin
 * records and property sets into new collections, and sorts the matches by page name.
 * IssueCommentContext and EmailContext read itemType and entryName to tell the issue from its
 * attachments.
 */
package com.atlassian.addon.connect.hercules.service.model;

import com.atlassian.addon.connect.hercules.persistence.models.HerculesMatch;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPluginInfo;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesPropertySet;
import com.atlassian.addon.connect.hercules.persistence.models.HerculesScannedItem;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.PluginInfo;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.PropertyScanResult;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScannedItem {
    /**
     * The item-type values stored in itemType. The two context classes skip any other value.
     */
    public final static int ISSUE_TYPE = 0;
    public final static int ATTACHMENT_TYPE = 1;

    private final Long id;
    private final Date scanTime;
    private final Long entryId;
    private final String entryName;
    private final List<Match> matches;
    private final PropertyScanResult propertyScanResult;
    private final int itemType;

    private ScannedItem(Long id, Date scanTime, Long entryId, String entryName,
                        List<Match> matches, PropertyScanResult propertyScanResult, int itemType) {
        this.id = id;
        this.scanTime = scanTime;
        this.entryId = entryId;
        this.entryName = entryName;
        this.matches = matches;
        this.itemType = itemType;
        this.propertyScanResult = propertyScanResult;
    }

    public static ScannedItem toScannedItem(HerculesScannedItem dbItem) {
        // Copied into an ArrayList because Collections.sort below needs a modifiable List, and
        // Iterables.transform returns only a lazy Iterable.
        List<Match> matches = Lists.newArrayList(Iterables.transform(dbItem.matches, new Function<HerculesMatch, Match>() {
            @Override
            public Match apply(HerculesMatch input) {
                return Match.toMatch(input);
            }
        }));

        List<PluginInfo> pluginInfos = Lists.newArrayList(Iterables.transform(dbItem.pluginInfos, new Function<HerculesPluginInfo, PluginInfo>() {
            @Override
            public PluginInfo apply(HerculesPluginInfo input) {
                return new PluginInfo(input.name, input.version, input.vendor, input.vendorUrl, input.key, input.compatibility, input.userInstalled);
            }
        }));

        // ArrayListMultimap keeps every set under its title, so two property sets with the same
        // title both survive, in the order read. Each set's properties are copied into a new
        // HashMap.
        Multimap<String, Map<String, String>> propertySets = ArrayListMultimap.create();
        for (HerculesPropertySet propertySet : dbItem.propertySets) {
            propertySets.put(propertySet.title, Maps.<String, String>newHashMap(propertySet.properties));
        }

        // Match.compareTo orders matches by pattern page name. Because Collections.sort is stable,
        // matches with equal page names keep their stored order.
        Collections.sort(matches);

        // The property scan result reuses the item's scanTime as its own time.
        return new ScannedItem(dbItem.id,
                dbItem.scanTime,
                dbItem.entryId,
                dbItem.entryName,
                matches,
                new PropertyScanResult(dbItem.scanTime, propertySets, pluginInfos),
                dbItem.itemType);
    }

    public Long getId() {
        return id;
    }

    public Date getScanTime() {
        return scanTime;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getEntryName() {
        return entryName;
    }

    public List<Match> getMatches() {
        return matches;
    }

    public int getItemType() {
        return itemType;
    }

    public PropertyScanResult getPropertyScanResult() {
        return propertyScanResult;
    }
}
