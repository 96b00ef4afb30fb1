/*
 * Handles .rar attachments by supplying RarStream as the multi-entry stream for the parent's
 * matching. Every stream created by any instance receives the same static executor. Support is
 * decided on the file extension alone.
 */
package com.atlassian.addon.connect.hercules.matcher.compressed.multientry;

import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.RarStream;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

/**
 * .rar files matcher.
 */
public class RarMatcherFactory extends ArchiveEntryMatcherFactory {

    public RarMatcherFactory(Configuration configuration, SisyphusPropertyMatcher propertyMatcher) {
        super(configuration, propertyMatcher);
    }

    /**
     * One pool of up to ten workers shared by all instances. Its threads end after 30 idle
     * seconds. Numbered names tell the workers apart.
     */
    private static final ThreadPoolExecutor inflatorExecutor = new ThreadPoolExecutor(10, 10,
            30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                private final AtomicInteger threadCount = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable runnable) {
                    // incrementAndGet starts numbering at 1, and the atomic counter keeps the
                    // numbers unique when threads are created concurrently.
                    return new Thread(runnable, "HerculesWorker_RAR_Inflator_" + threadCount.incrementAndGet());
                }
            });

    static {
        // Core and maximum sizes are both ten, so without this call the keep-alive would apply to
        // no thread and idle workers would live as long as the class. Because the queue is
        // unbounded, tasks beyond ten wait in the queue instead of adding threads.
        inflatorExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    public boolean isAttachmentSupported(AttachmentScanItem scanItem) {
        String fileName = scanItem.getName();
        String extension = FilenameUtils.getExtension(fileName);
        // Only the extension is checked, ignoring case, and unlike the bzip2 and gzip factories
        // there is no ".tar" exclusion. A name with no dot gives an empty extension and is
        // rejected.
        return extension.equalsIgnoreCase("rar");
    }

    @Override
    public MultipleEntryArchiveStream createStream(AttachmentScanItem scanItem) throws Exception {
        // Called once by getArchiveEntries and once more by each ArchiveEntryMatcher.match(), so
        // one RAR file is opened once plus once per scanned member.
        return new RarStream(scanItem.getPath(), inflatorExecutor);
    }

    @Override
    public String getTypeName() {
        return "Rar Archive";
    }
}
