/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.opensymphony.module.propertyset;

public interface PropertySet {
    /** false for a key that was never set */
    boolean getBoolean(String key);

    void setBoolean(String key, boolean value);

    default String getString(String key) {
    return null;
    }

    /**
     * Stores nothing, unlike a real PropertySet.
     */
    default void setString(String key, String value) {
    }

    default void remove(String key) {
    }
}
