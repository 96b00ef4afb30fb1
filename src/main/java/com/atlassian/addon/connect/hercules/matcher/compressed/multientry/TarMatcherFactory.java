package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.TarStream;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.io.IOException;

/**
 * Plain tar archives. The compressed-tar subclasses override both the name check and the stream.
 */
public class TarMatcherFactory extends ArchiveEntryMatcherFactory
{

    public TarMatcherFactory(final Configuration configuration, final SisyphusPropertyMatcher propertyMatcher)
    {
        super(configuration, propertyMatcher);
    }

    public MultipleEntryArchiveStream createStream(AttachmentScanItem scanItem) throws IOException
    {
        return new TarStream(scanItem.getPath());
    }

    public boolean isAttachmentSupported(final AttachmentScanItem attachment)
    {
        return isTar(attachment);
    }

    public String getTypeName() {
        return "TAR archive";
    }

    /**
     * Static, so it can be used without a factory. Case-insensitive suffix test on the whole name:
     * x.tar.gz does not end in .tar and is not matched, nor is a name such as guitar.
     */
    public static boolean isTar(final AttachmentScanItem attachment)
    {
        final String name = attachment.getName().toLowerCase();
        return (name.endsWith(".tar"));
    }
}
