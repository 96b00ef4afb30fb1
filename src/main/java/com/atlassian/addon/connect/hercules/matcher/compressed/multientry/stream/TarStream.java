/*
 * Reads a tar archive one entry at a time. The constructor calls createTarStream, which subclasses
 * override to add a decompression layer. getEntryReader wraps that same stream, so it reads the
 * current entry's bytes. The next getNextEntry moves past whatever is left of that entry.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.ArchiveEntry;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.DefaultArchiveEntry;
import com.atlassian.addon.connect.hercules.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class TarStream implements MultipleEntryArchiveStream
{
    private final TarInputStream in;
    private final File file;

    public TarStream(File f) throws IOException {
        this.file = f;
        in = createTarStream(f);
    }

    protected TarInputStream createTarStream(File f) throws IOException
    {
        return new TarInputStream(new FileInputStream(f));
    }

    public ArchiveEntry getNextEntry(boolean calculateSize)
    {
        try
        {
            // A read failure is logged and returns null, the same as the end of the archive, so
            // the caller stops iterating.
            TarEntry entry = in.getNextEntry();
            if(entry == null)
                return null;
            // The size comes from the tar header, so calculateSize is ignored.
            return new DefaultArchiveEntry(entry.getName(), entry.getSize(), entry.getModTime().getTime());
        } catch (IOException e)
        {
            Utils.LOGGER.error("Failed reading entries in file " + file.getAbsolutePath(), e);
            return null;
        }
    }

    public void close() throws IOException
    {
        in.close();
    }

    public Reader getEntryReader()
    {
        // Uses the platform default charset. The tar stream stops at the current entry's end, so
        // the reader covers only that entry.
        return new InputStreamReader(in);
    }
}
