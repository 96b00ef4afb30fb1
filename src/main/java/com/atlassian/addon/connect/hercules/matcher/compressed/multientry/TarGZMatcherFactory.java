/*
 * Pairs a suffix test for gzip tar names with a TarGZStream, so the tar scanning inherited from
 * TarMatcherFactory reads the gzip-decompressed bytes.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.TarGZStream;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.io.IOException;

/**
 * Gzip-compressed tar variant. Its name check replaces the plain tar one, so names ending only in
 * .tar stay with TarMatcherFactory.
 */
public class TarGZMatcherFactory extends TarMatcherFactory
{
    public TarGZMatcherFactory(final Configuration configuration, final SisyphusPropertyMatcher propertyMatcher)
    {
        super(configuration, propertyMatcher);
    }

    public boolean isAttachmentSupported(final AttachmentScanItem scanItem)
    {
        final String name = scanItem.getName().toLowerCase();
        // The lowercase comparison accepts "Backup.TGZ" as well as "backup.tar.gz". Note that
        // ".tgz" alone, with no ".tar", is enough.
        return (name.endsWith(".tar.gz") || name.endsWith(".tar.gzip") || name.endsWith(".tgz"));
    }

    /**
     * Each call opens a new stream on the attachment's file; the caller owns it and must close it.
     */
    public MultipleEntryArchiveStream createStream(AttachmentScanItem scanItem) throws IOException
    {
        return new TarGZStream(scanItem.getPath());
    }

    public String getTypeName() {
        return "TAR.GZ archive";
    }

}
