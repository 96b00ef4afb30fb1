/*
 * Decides which attachments are single gzip files and gives each a GZipAttachmentMatcher sharing
 * this factory's property matcher. Names containing ".tar" in any case are rejected first.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed;

import com.atlassian.addon.connect.hercules.matcher.AbstractAttachmentMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.HerculesPatternMatcher;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;

public class GZipMatcherFactory extends AbstractAttachmentMatcherFactory {

    private final SisyphusPropertyMatcher propertyMatcher;

    public GZipMatcherFactory(Configuration configuration, SisyphusPropertyMatcher propertyMatcher) {
        super(configuration);
        this.propertyMatcher = propertyMatcher;
    }

    @Override
    public Collection<HerculesPatternMatcher> doCreateMatcher(SisyphusPatternSource patternSource, AttachmentScanItem scanItem) {
        return Collections.<HerculesPatternMatcher>singleton(new GZipAttachmentMatcher( propertyMatcher, scanItem, patternSource));
    }

    @Override
    public boolean isAttachmentSupported(AttachmentScanItem scanItem) {
        String fileName = scanItem.getName();
        // Excludes names like "app.tar.gz". A ".tgz" name has no ".tar" but is still rejected
        // below, because its extension is "tgz".
        if (fileName.toLowerCase().indexOf(".tar") != -1) {
            return false;
        }
        String extension = FilenameUtils.getExtension(fileName);
        // Case is ignored, so "LOG.GZ" and "trace.gzip" pass. A name without a dot has an empty
        // extension and fails.
        return extension.equalsIgnoreCase("gz") || extension.equalsIgnoreCase("gzip");
    }

    @Override
    public String getTypeName() {
        return "GZip archive";
    }


}
