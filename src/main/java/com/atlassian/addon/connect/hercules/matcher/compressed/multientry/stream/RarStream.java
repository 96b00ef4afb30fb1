/*
 * Reads RAR archives through junrar. getNextEntry advances the archive and keeps the current
 * header. getEntryReader then starts an Inflator on the executor, which extracts that header's
 * data into a pipe that the returned Reader drains. So getNextEntry must come before
 * getEntryReader, and each reader must be drained before moving on, because both threads share one
 * Archive.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.ArchiveEntry;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.DefaultArchiveEntry;
import com.atlassian.addon.connect.hercules.util.Utils;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class RarStream implements MultipleEntryArchiveStream
{
    private final Archive rarArchive;
    private final Executor executor;

    /**
     * Holds the entry chosen by the latest getNextEntry call, and is null after the last entry;
     * getEntryReader extracts whatever this holds.
     */
    private FileHeader header;

    public RarStream(final File file, Executor executor) throws Exception
    {
        this.rarArchive = new Archive(file);
        this.executor = executor;

    }

    public void close() throws IOException
    {
        rarArchive.close();
    }

    public Reader getEntryReader()
    {
        Inflator inflator = new Inflator(rarArchive, header);

        // Extraction runs on another thread because a piped stream blocks its writer once the pipe
        // buffer is full until someone reads. Writing and reading on one thread could therefore
        // deadlock.
        executor.execute(inflator);

        // Waits only until the inflator has started, not until extraction is done.
        return inflator.reader();
    }

    public ArchiveEntry getNextEntry(boolean calculateSize)
    {
        header = rarArchive.nextFileHeader();

        if (header == null)
        {
            return null;
        }

        return new DefaultArchiveEntry(
                header.getFileNameString(),
                header.getFullUnpackSize(),
                header.getMTime().getTime());
    }


    /**
     * Extracts the current entry into a pipe on a separate thread, so it can be read through {@link #reader()}.
     */
    private static class Inflator implements Runnable
    {
        /**
         * Counted down when run begins, so that reader() waits until the extraction thread has
         * started.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private final PipedInputStream pIn;
        private final PipedOutputStream pOut;
        private final Archive rarArchive;
        private final FileHeader header;

        Inflator(final Archive rarArchive, final FileHeader header)
        {
            pIn = new PipedInputStream();

            this.rarArchive = rarArchive;
            this.header = header;
            try
            {
                pOut = new PipedOutputStream(pIn);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public Reader reader() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting becomes an unchecked exception.
                throw new RuntimeException(e);
            }
            return new InputStreamReader(pIn);
        }

        public void run()
        {
            try
            {
                // Released before extraction, so the consumer can read while data is still being
                // written.
                latch.countDown();
                rarArchive.extractFile(header, pOut);
            } catch (RarException e)
            {
                // A RarException is only logged; the reader then sees the end of the data already
                // written.
                Utils.LOGGER.error("Unknown exception:",e);
            } finally
            {
                try
                {
                    // Closing the write end in every case gives the reader end-of-stream instead
                    // of leaving it waiting.
                    pOut.close();
                } catch (IOException e)
                {
                    Utils.LOGGER.warn("Unknown exception closing reader.",e);
                }
            }
        }
    }
}
