/*
 * Reads a zip or jar archive one entry at a time, skipping directories. getEntryReader wraps the
 * same ZipInputStream, so it reads the current entry. When an entry's size is unknown (-1) and the
 * caller asks for it, the size is found by reading through the entry, capped by the configured
 * maximum attachment size.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.ArchiveEntry;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.DefaultArchiveEntry;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.addon.connect.hercules.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipStream implements MultipleEntryArchiveStream
{
    private final ZipInputStream in;
    private final File file;
    private final Configuration configuration;

    public ZipStream(File f, Configuration config) throws FileNotFoundException
    {
        this.file = f;
        this.configuration = config;
        in = new ZipInputStream(new FileInputStream(f));
    }

    public void close() throws IOException
    {
        in.close();
    }

    public Reader getEntryReader()
    {
        return new InputStreamReader(in);
    }

    public ArchiveEntry getNextEntry(boolean calculateSizeOfUnknownSizedEntries)
    {
        try
        {
            ZipEntry entry = in.getNextEntry();
            // Directory entries have no content, so the loop skips them; an archive holding only
            // directories returns null at once.
            while (entry != null && entry.isDirectory())
                entry = in.getNextEntry();

            if(entry == null)
                return null;

            return new DefaultArchiveEntry(entry.getName(), calculateSize(calculateSizeOfUnknownSizedEntries, entry), entry.getTime());
        }
        catch (IOException e)
        {
            // An I/O failure is logged and turned into null, which the caller treats as no further
            // entries.
            Utils.LOGGER.error("Failed extracting entries from " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Returns the header size unless it is -1 and counting was requested. For example, with a 2048
     * maximum and a 3000-byte entry, the reads total 1024, 2048 and then 3072, and 3072 is over
     * 2048, so it stops and returns 3072.
     */
    private long calculateSize(boolean calculateSizeOfUnknownSizedEntries, ZipEntry entry) throws IOException
    {
        long size = entry.getSize();

        // Unknown size: read through the entry, stopping once it exceeds the maximum attachment size
        if (size == -1 && calculateSizeOfUnknownSizedEntries)
        {
            int BUFSIZE = 1024;
            byte[] buffer = new byte[BUFSIZE];
            int read = 0;
            int total = 0;
            // ZipInputStream returns -1 at the end of the current entry, so the count stays inside
            // this entry.
            while ((read = in.read(buffer, 0, BUFSIZE)) > 0)
            {
                total += read;
                if (total > configuration.getAttachmentMaxSize())
                    break;
            }
            // With no cap reached this is the entry's exact length; otherwise it is a value just
            // past the maximum.
            size = total;
        }
        return size;
    }
}
