/*
 * Contract for attachment factories: each says whether it handles an attachment, reports its type
 * name, and builds matchers for it.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.sisyphus.SisyphusPatternSource;

import java.util.Collection;

public interface AttachmentMatcherFactory {
    String PROPERTY_ATTACHMENT_MAX_SIZE_LIMIT = "attachmentMaxSizeLimit";

    Collection<HerculesPatternMatcher> createMatcher(SisyphusPatternSource patternSource, AttachmentScanItem scanItem);

    boolean isAttachmentSupported(AttachmentScanItem attachmentItem);
    
    String getTypeName();
}
