// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

public class LogLine {
    private final int lineNumber;
    private final String text;

    public LogLine(int lineNumber, String text) {
        this.lineNumber = lineNumber;
        this.text = text;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getText() {
        return text;
    }
}
