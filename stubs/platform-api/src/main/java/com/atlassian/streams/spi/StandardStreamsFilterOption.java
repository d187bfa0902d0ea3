/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.spi;

/** The filters that every stream has. */
public enum StandardStreamsFilterOption {
    UPDATE_DATE("update-date"), USER("user"), PROJECT_KEY("key"), ISSUE_KEY("issue-key"), ACTIVITY_KEY("activity");

    private final String myKey;

    StandardStreamsFilterOption(String key) {
        myKey = key;
    }

    public String getKey() {
        return myKey;
    }
}
