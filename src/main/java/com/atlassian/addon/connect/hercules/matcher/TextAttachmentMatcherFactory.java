/*
 * Accepts attachments whose names DefaultHerculesPatternMatcherFactory classes as text, and gives
 * each one a single TextAttachmentMatcher that shares this factory's property matcher.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.util.Collection;
import java.util.Collections;

public class TextAttachmentMatcherFactory extends AbstractAttachmentMatcherFactory {

    private final SisyphusPropertyMatcher propertyMatcher;

    public TextAttachmentMatcherFactory(Configuration configuration, SisyphusPropertyMatcher propertyMatcher) {
        super(configuration);
        this.propertyMatcher = propertyMatcher;
    }

    @Override
    public Collection<HerculesPatternMatcher> doCreateMatcher(SisyphusPatternSource patternSource, AttachmentScanItem scanItem) {
        // Returns a one-element set. The constructor only stores its arguments, so the file is
        // first opened when match() runs.
        return Collections.<HerculesPatternMatcher>singleton(new TextAttachmentMatcher( propertyMatcher, scanItem, patternSource));
    }

    @Override
    public boolean isAttachmentSupported(AttachmentScanItem scanItem) {
        return DefaultHerculesPatternMatcherFactory.isTextFileType(scanItem.getName());
    }

    @Override
    public String getTypeName() {
        return "Text file";
    }


}
