// Stand-in for the add-on framework's host record: the JIRA instance (tenant) the add-on serves.
package com.atlassian.connect.play.java;

public class AcHost {

    private final String key;
    private final String baseUrl;

    public AcHost(String key, String baseUrl) {
        this.key = key;
        this.baseUrl = baseUrl;
    }

    public String getKey() {
        return key;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
