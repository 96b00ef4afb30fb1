/*
 * Contract for saving a batch of scan results for one tenant's project and returning the stored
 * items.
 */
package com.atlassian.addon.connect.hercules.persistence;

import com.atlassian.addon.connect.hercules.matcher.ScanResult;
import com.atlassian.addon.connect.hercules.service.model.ScannedItem;

public interface MatchResultsPersister {

    Iterable<ScannedItem> storeResults(String tenant, Long projectId, Iterable<ScanResult> results);

}
