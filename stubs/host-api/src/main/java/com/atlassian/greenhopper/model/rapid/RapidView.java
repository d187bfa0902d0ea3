/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.model.rapid;

public interface RapidView {
    Long getId();
    String getName();
    boolean isSprintSupportEnabled();

    /** Orders boards by name, ignoring case. */
    java.util.Comparator<RapidView> NAME_ORDER = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName());
}
