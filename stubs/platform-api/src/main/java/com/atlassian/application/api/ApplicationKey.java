/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.application.api;

/** The key of an application of the host, e.g. "jira-software". */
public final class ApplicationKey {
    private final String myKey;

    private ApplicationKey(String key) {
        myKey = key;
    }

    /**
     * Only null and empty are refused; the platform's key also checks its characters.
     */
    public static ApplicationKey valueOf(String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("application key");
        return new ApplicationKey(key);
    }

    public String value() {
        return myKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && ((ApplicationKey) o).myKey.equals(myKey);
    }

    @Override
    public int hashCode() {
        return myKey.hashCode();
    }

    @Override
    public String toString() {
        return myKey;
    }
}
