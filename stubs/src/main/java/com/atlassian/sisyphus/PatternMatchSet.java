// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

/**
 * The lines one pattern matched. Only the first and last line numbers and the count are kept,
 * not the line texts.
 */
public class PatternMatchSet {
    private final SisyphusPattern pattern;
    private int firstMatchedLine;
    private int lastMatchedLine;
    private int matchCount;

    public PatternMatchSet(SisyphusPattern pattern) {
        this.pattern = pattern;
    }

    public void lineMatched(LogLine line) {
        if (matchCount == 0) {
            firstMatchedLine = line.getLineNumber();
        }
        lastMatchedLine = line.getLineNumber();
        matchCount++;
    }

    public SisyphusPattern getPattern() {
        return pattern;
    }

    /** Line number of the first recorded line, 0 when none. */
    public int getFirstMatchedLine() {
        return firstMatchedLine;
    }

    /** Line number of the last recorded line, 0 when none. */
    public int getLastMatchedLine() {
        return lastMatchedLine;
    }

    public int getMatchCount() {
        return matchCount;
    }
}
