/*
 * Reads gzip-compressed attachments as text by replacing only openFile, so everything after
 * decompression runs through the parent's matching and error handling.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed;

import com.atlassian.addon.connect.hercules.matcher.TextAttachmentMatcher;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GZipAttachmentMatcher extends TextAttachmentMatcher {

    public GZipAttachmentMatcher(SisyphusPropertyMatcher propertyMatcher, AttachmentScanItem scanItem, SisyphusPatternSource patternSource) {
        super(propertyMatcher, scanItem, patternSource);
    }


    @Override
    protected InputStream openFile(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        try {
            // GZIPInputStream reads the gzip header in its constructor, so a non-gzip file fails
            // here rather than during matching.
            return new GZIPInputStream(inputStream);
        } catch (IOException e) {
            // The raw file stream is closed before rethrowing because no caller holds it. match()
            // then logs the IOException as an unreadable file.
            inputStream.close();
            throw e;
        }
    }
}
