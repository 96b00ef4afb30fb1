/*
 * Reads bzip2-compressed attachments as text by overriding only openFile, so the parent's
 * property-or-pattern choice, reader cleanup and error logging all apply to the decompressed
 * content.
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

import org.apache.tools.bzip2.CBZip2InputStream;

public class BZip2AttachmentMatcher extends TextAttachmentMatcher {

    public BZip2AttachmentMatcher(SisyphusPropertyMatcher propertyMatcher, AttachmentScanItem scanItem, SisyphusPatternSource patternSource) {
        super(propertyMatcher, scanItem, patternSource);
    }

    @Override
    protected InputStream openFile(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        try {
            // CBZip2InputStream expects the stream without the leading "BZ" magic bytes
            inputStream.skip(2L);
            return new CBZip2InputStream(inputStream);
        } catch (IOException e) {
            // The caller never receives the raw stream, so it is closed here when the decompressor
            // cannot be built. Rethrowing lets match() log the file as unreadable.
            inputStream.close();
            throw e;
        }
    }
}
