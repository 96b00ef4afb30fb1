/*
 * Accepts zip and jar attachments by extension and opens them as a ZipStream that is given the
 * configuration. The configuration caps how far the stream reads when it counts the size of an
 * entry whose size is unknown.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.ZipStream;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class ZipMatcherFactory extends ArchiveEntryMatcherFactory
{

    public ZipMatcherFactory(final Configuration configuration, final SisyphusPropertyMatcher propertyMatcher)
    {
        super(configuration, propertyMatcher);
    }

    public boolean isAttachmentSupported(final AttachmentScanItem scanItem)
    {
        // FilenameUtils.getExtension takes the text after the last dot, so "lib.tar.jar" gives
        // "jar" and "A.ZIP" gives "ZIP".
        final String fileExtension = FilenameUtils.getExtension(scanItem.getName());

        return (fileExtension.equalsIgnoreCase("jar") || fileExtension.equalsIgnoreCase("zip"));
    }

    /**
     * Builds the same ZipStream as createStream, with the same file and configuration.
     */
    protected MultipleEntryArchiveStream getArchiveStream(final AttachmentScanItem attachmentScanItem) throws IOException
    {
        return new ZipStream(attachmentScanItem.getPath(), configuration);
    }

    public String getTypeName() {
        return "Zip archive";
    }

    /**
     * Returns a new open stream on each call; the caller closes it.
     */
    @Override
    public MultipleEntryArchiveStream createStream(final AttachmentScanItem scanItem) throws IOException
    {
        return new ZipStream(scanItem.getPath(), configuration);
    }

}
