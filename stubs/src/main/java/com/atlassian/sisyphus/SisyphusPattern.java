// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

import java.util.regex.Pattern;

/**
 * One named regex. The regex is compiled on the first getPattern() call and cached until
 * setRegex is called again.
 */
public class SisyphusPattern {
    private String id;
    private String pageName;
    private String regex;
    private String sourceID;
    private String url;
    private volatile Pattern compiled;

    public SisyphusPattern() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
        this.compiled = null;
    }

    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /**
     * The compiled regex, or null when there is no regex. An invalid regex throws
     * java.util.regex.PatternSyntaxException.
     */
    public Pattern getPattern() {
        Pattern p = compiled;
        if (p == null && regex != null) {
            p = Pattern.compile(regex);
            compiled = p;
        }
        return p;
    }
}
