/*
 * Recognises bzip2-compressed tar attachments by their name and opens them as a TarBZ2Stream,
 * taking all other behaviour from TarMatcherFactory.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.TarBZ2Stream;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.io.IOException;

public class TarBZMatcherFactory extends TarMatcherFactory
{
    public TarBZMatcherFactory(final Configuration configuration, final SisyphusPropertyMatcher propertyMatcher)
    {
        super(configuration, propertyMatcher);
    }

    public boolean isAttachmentSupported(AttachmentScanItem scanItem)
    {
        String name = scanItem.getName().toLowerCase();
        // The name is lowercased first, so "Logs.TBZ2" matches. A name ending only in .tar is not
        // accepted here, because this test replaces the parent's check.
        return (name.endsWith(".tar.bz2") || name.endsWith(".tar.bz") || name.endsWith(".tbz") || name.endsWith(".tbz2"));
    }

    /**
     * Declared final, so every subclass reads these attachments as bzip2 tar.
     */
    final public MultipleEntryArchiveStream createStream(AttachmentScanItem scanItem) throws IOException
    {
        return new TarBZ2Stream(scanItem.getPath());
    }

    public String getTypeName() {
        return "TAR.BZ2 archive";
    }
}
