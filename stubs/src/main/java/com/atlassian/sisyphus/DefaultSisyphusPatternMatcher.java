// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads lines (numbered from 1) and records each line in the match set of every pattern whose
 * regex is found in it. The source is read again on each call; patterns without a regex are
 * skipped.
 */
public class DefaultSisyphusPatternMatcher implements SisyphusPatternMatcher {
    private final SisyphusPatternSource source;

    public DefaultSisyphusPatternMatcher(SisyphusPatternSource source) {
        this.source = source;
    }

    @Override
    public Map<String, PatternMatchSet> match(BufferedReader reader) throws IOException, InterruptedException {
        List<SisyphusPattern> patterns = new ArrayList<SisyphusPattern>();
        List<Pattern> compiled = new ArrayList<Pattern>();
        for (SisyphusPattern pattern : source) {
            Pattern p = pattern.getPattern();
            if (p != null) {
                patterns.add(pattern);
                compiled.add(p);
            }
        }

        Map<String, PatternMatchSet> result = new LinkedHashMap<String, PatternMatchSet>();
        int lineNumber = 0;
        String line;
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException("Pattern matching interrupted at line " + lineNumber);
            }
            line = reader.readLine();
            if (line == null) {
                break;
            }
            lineNumber++;
            LogLine logLine = null;
            for (int i = 0; i < patterns.size(); i++) {
                if (compiled.get(i).matcher(line).find()) {
                    SisyphusPattern pattern = patterns.get(i);
                    PatternMatchSet set = result.get(pattern.getId());
                    if (set == null) {
                        set = new PatternMatchSet(pattern);
                        result.put(pattern.getId(), set);
                    }
                    if (logLine == null) {
                        logLine = new LogLine(lineNumber, line);
                    }
                    set.lineMatched(logLine);
                }
            }
        }
        return result;
    }
}
