/*
 * Decides which attachments are single bzip2 files and gives each a BZip2AttachmentMatcher sharing
 * this factory's property matcher. Names containing ".tar" are turned away before the extension
 * test.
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

public class BZip2MatcherFactory extends AbstractAttachmentMatcherFactory {

    private final SisyphusPropertyMatcher propertyMatcher;

    public BZip2MatcherFactory(Configuration configuration, SisyphusPropertyMatcher propertyMatcher) {
        super(configuration);
        this.propertyMatcher = propertyMatcher;
    }

    @Override
    public Collection<HerculesPatternMatcher> doCreateMatcher(SisyphusPatternSource patternSource, AttachmentScanItem scanItem) {
        return Collections.<HerculesPatternMatcher>singletonList(new BZip2AttachmentMatcher( propertyMatcher, scanItem, patternSource));
    }

    @Override
    public boolean isAttachmentSupported(AttachmentScanItem scanItem) {
        String fileName = scanItem.getName();
        // The lowercased search catches ".tar" anywhere in the name. For example, "logs.tar.bz2"
        // and "backup.TAR.bz" are both rejected here.
        if (fileName.toLowerCase().indexOf(".tar") != -1) {
            return false;
        }
        // getExtension returns the text after the last dot, or an empty string when there is none.
        // The comparisons ignore case, so "dump.BZ2" is accepted, while "notes" and "notes.txt"
        // fail all four tests.
        String extension = FilenameUtils.getExtension(fileName);
        return extension.equalsIgnoreCase("bz2") ||
                extension.equalsIgnoreCase("bz") ||
                extension.equalsIgnoreCase("bzip") ||
                extension.equalsIgnoreCase("bzip2");
    }

    @Override
    public String getTypeName() {
        return "BZip2 archive";
    }


}
