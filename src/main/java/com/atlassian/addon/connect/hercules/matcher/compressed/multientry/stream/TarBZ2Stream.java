package com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.tar.TarInputStream;

/**
 * Tar inside bzip2. Only the opening of the file differs; entries are read by TarStream.
 */
public class TarBZ2Stream  extends TarStream
{
    public TarBZ2Stream(File f) throws IOException
    {
        super(f);
    }

    @Override
    protected TarInputStream createTarStream(File f) throws IOException
    {
        //The bzip header is the first 2 bytes of the file and needs to be skipped, as CBZip2InputStream does not read it
        InputStream is = new FileInputStream(f);
        try
        {
            is.skip(2);
            return new TarInputStream(new CBZip2InputStream(is));
        } catch (IOException e)
        {
            is.close();
            throw e;
        }
    }
}
