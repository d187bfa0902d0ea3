/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleWarningCollection implements WarningCollection {
    private final List<String> myWarnings = new ArrayList<>();
    public void addWarning(String warning) { myWarnings.add(warning); }
    public void addWarnings(Collection<String> warnings) { myWarnings.addAll(warnings); }
    public void addWarnings(WarningCollection warnings) { if (warnings != null) myWarnings.addAll(warnings.getWarnings()); }
    public Collection<String> getWarnings() { return myWarnings; }
    public boolean hasAnyWarnings() { return !myWarnings.isEmpty(); }
}
