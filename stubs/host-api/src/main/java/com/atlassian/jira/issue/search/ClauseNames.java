/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public final class ClauseNames {
    private final String myPrimaryName;
    private final java.util.Set<String> myNames = new java.util.LinkedHashSet<>();
    public ClauseNames(String primaryName, String... otherNames) { myPrimaryName = primaryName; myNames.add(primaryName); myNames.addAll(java.util.Arrays.asList(otherNames)); }
    public java.util.Set<String> getJqlFieldNames() { return java.util.Collections.unmodifiableSet(myNames); }
    /** Whether the name is one of these, ignoring case. */
    public boolean contains(String name) { for (String n : myNames) if (n.equalsIgnoreCase(name)) return true; return false; }
    public String getPrimaryName() { return myPrimaryName; }
}
