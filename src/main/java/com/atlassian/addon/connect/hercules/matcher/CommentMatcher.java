/*
 * Checks an issue's text against every pattern in the source. For each pattern that hits, it
 * records only the first match and the line where that match starts. The results go into a
 * DefaultScanResult with no property results and the stopwatch's elapsed time.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.addon.connect.hercules.scanitem.IssueDescriptionScanItem;
import com.atlassian.sisyphus.LogLine;
import com.atlassian.sisyphus.PatternMatchSet;
import com.atlassian.sisyphus.SisyphusPattern;
import com.atlassian.sisyphus.SisyphusPatternSource;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.StopWatch;

public class CommentMatcher extends AbstractHerculesPatternMatcher<IssueDescriptionScanItem> {
    public CommentMatcher(IssueDescriptionScanItem scanItem, SisyphusPatternSource patternSource) {
        super(scanItem, patternSource);
    }

    public ScanResult match() {
        StopWatch sw = new StopWatch();
        sw.start();
        Set<PatternMatchSet> matches = new HashSet<PatternMatchSet>();
        
        String text = scanItem.getText();
        
        for (Iterator<SisyphusPattern> iterator = patternSource.iterator(); iterator.hasNext();) {
            SisyphusPattern sPattern = iterator.next();
            Pattern pat = sPattern.getPattern();
            Matcher m = pat.matcher(text);
            
            // find is called once, so a pattern that occurs many times still yields a single
            // PatternMatchSet, located at its first occurrence.
            if (m.find()) {
                PatternMatchSet match = new PatternMatchSet(sPattern);
                match.lineMatched(new LogLine(findMatchLineNumber(text, m.start()), null));
                matches.add(match);                
            }
        }

        // The stopwatch is read while still running, so getTime gives the milliseconds since
        // start.
        return new DefaultScanResult(scanItem, matches, Lists.newArrayList(), sw.getTime());
    }

    /**
     * Counts the newlines before charPos to get a 1-based line number. For example, with text
     * "a\nb\nc" and charPos 4 (the 'c'), the loop sees newlines at indices 1 and 3 and returns 3.
     * It returns 0 for null or empty text, or for a position outside 0..length.
     */
    static int findMatchLineNumber(String text, int charPos) {
        if (text == null || text.length() == 0) return 0;
        // charPos equal to the text length is allowed, so a position at the very end is counted
        // normally.
        if (charPos < 0 || text.length() < charPos) return 0;
        int lineNum = 1;
        for (int i=0; i<charPos; i++) {
            if (text.charAt(i) == '\n') lineNum++;
        }
        return lineNum;
    }
    

}
