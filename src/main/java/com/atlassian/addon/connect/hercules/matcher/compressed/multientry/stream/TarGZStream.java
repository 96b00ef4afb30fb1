/*
 * Reads a gzip-compressed tar by putting gzip decompression under the tar stream that TarStream
 * builds.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarInputStream;

public class TarGZStream extends TarStream
{
    public TarGZStream(File f) throws IOException
    {
        super(f);
    }

    @Override
    protected TarInputStream createTarStream(File f) throws IOException
    {
        FileInputStream is = new FileInputStream(f);
        try
        {
            return new TarInputStream(new GZIPInputStream(is));
        } catch (IOException e)
        {
            // GZIPInputStream reads the gzip header in its constructor and fails on bad input, so
            // the file is closed before the error is rethrown.
            is.close();
            throw e;
        }
    }
}
