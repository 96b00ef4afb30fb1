/*
 * Scans one attachment file as text. match() opens the file through openFile, wraps it in a
 * buffered reader, and hands the reader to one of two paths: the property matcher or the inherited
 * pattern matching. The outcome and the elapsed time are then packed into a DefaultScanResult.
 * Subclasses override only openFile to decode compressed files, so the path choice and the reader
 * cleanup stay here. A missing or unreadable file is logged and yields a result built from the
 * scan item alone.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.sisyphus.PropertyScanResult;
import com.atlassian.addon.connect.hercules.util.Utils;
import com.atlassian.sisyphus.PatternMatchSet;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.atlassian.sisyphus.SisyphusPropertyMatcher;
import com.atlassian.sisyphus.dm.PropScanResult;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.lang.time.StopWatch;

public class TextAttachmentMatcher extends AbstractHerculesPatternMatcher<AttachmentScanItem> {

    /**
     * File-name suffix that sends an attachment down the property path. The comparison is a
     * case-sensitive endsWith, so a name like "my-application.xml" also matches.
     */
    protected static final String APPLICATION_PROPERTIES = "application.xml";

    private final SisyphusPropertyMatcher propertyMatcher;

    public TextAttachmentMatcher(SisyphusPropertyMatcher propertyMatcher, AttachmentScanItem scanItem, SisyphusPatternSource patternSource) {
        super(scanItem, patternSource);
        this.propertyMatcher = propertyMatcher;
    }

    @Override
    public ScanResult match() {
        File file = scanItem.getPath();
        try {
            // openFile is the subclass hook. No charset is passed, so the reader decodes with the
            // platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(openFile(file)));
            try {
                // The null check lets an item without a file name fall through to pattern matching
                // instead of throwing.
                if (scanItem.getFileName() != null && scanItem.getFileName().endsWith(APPLICATION_PROPERTIES)) {
                    return matchForProperties(reader);
                } else {
                    return matchForPatterns(reader);
                }
            } finally {
                // A failure while closing is only logged, so it cannot replace the result being
                // returned or the exception already in flight.
                try {
                    reader.close();
                } catch (Exception e) {
                    Utils.LOGGER.warn("Unknown exception closing reader.", e);
                }
            }
        } catch (FileNotFoundException e) {
            Utils.LOGGER.warn("File " + scanItem.getFullName() + " is not found.");
        } catch (IOException e) {
            Utils.LOGGER.warn("File " + scanItem.getFullName() + " could not be read.");
        }
        // Reached only after a caught FileNotFoundException or IOException, because both matching
        // paths return from inside the try.
        return new DefaultScanResult(scanItem);
    }

    /**
     * Feeds the whole reader to the shared property matcher. A null result gives a result with
     * only the scan item. Otherwise the result has no pattern matches, one converted property
     * result and the elapsed milliseconds.
     */
    protected ScanResult matchForProperties(BufferedReader reader) {
        Utils.LOGGER.debug("Matching for properties");
        StopWatch sw = new StopWatch();
        sw.start();
        PropScanResult results = propertyMatcher.match(reader);
        if (results != null) {
            return new DefaultScanResult(scanItem,
                    Lists.<PatternMatchSet>newArrayList(),
                    Lists.<PropertyScanResult>newArrayList(PropertyScanResult.toPropertyScanResult(results))
            , sw.getTime());
        }
        return new DefaultScanResult(scanItem);
    }

    /**
     * Base version opens the file unchanged; decoding subclasses return a decompressing stream
     * instead.
     */
    protected InputStream openFile(File file) throws IOException {
        return new FileInputStream(file);
    }

    /**
     * Keeps only the values of the inherited match(reader) map. The empty property list marks this
     * as a pattern-only result.
     */
    protected ScanResult matchForPatterns(BufferedReader reader) throws IOException {
        StopWatch sw = new StopWatch();
        sw.start();
        Map<String, PatternMatchSet> results = match(reader);
        return new DefaultScanResult(scanItem, results.values(), Lists.<PropertyScanResult>newArrayList(), sw.getTime());
    }



}
