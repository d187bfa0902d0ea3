/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

public class Property {
    private final java.util.List<String> myKeys;
    private final java.util.List<String> myObjectReferences;
    public Property(java.util.List<String> keys, java.util.List<String> objectReferences) { myKeys = keys; myObjectReferences = objectReferences; }
    public java.util.List<String> getKeys() { return myKeys; }
    public java.util.List<String> getObjectReferences() { return myObjectReferences; }
    public String getKeysAsString() { return String.join(".", myKeys); }
    public String getObjectReferencesAsString() { return String.join(".", myObjectReferences); }
    public String getAsPropertyString() { return getKeysAsString() + "$" + getObjectReferencesAsString(); }
}
