/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public class SimpleErrorCollection implements ErrorCollection {
    private final java.util.List<String> myMessages = new java.util.ArrayList<>();
    private final java.util.Map<String, String> myErrors = new java.util.LinkedHashMap<>();
    private final java.util.Set<Reason> myReasons = new java.util.HashSet<>();
    public SimpleErrorCollection() {}
    public SimpleErrorCollection(java.util.Collection<String> errorMessages, java.util.Set<Reason> reasons) { myMessages.addAll(errorMessages); myReasons.addAll(reasons); }
    public void addErrorMessage(String message) { myMessages.add(message); }
    public void addError(String field, String message) { myErrors.put(field, message); }
    public void addReason(Reason reason) { myReasons.add(reason); }
    public void addErrorCollection(ErrorCollection errors) { myMessages.addAll(errors.getErrorMessages()); myErrors.putAll(errors.getErrors()); myReasons.addAll(errors.getReasons()); }
    public boolean hasAnyErrors() { return !myMessages.isEmpty() || !myErrors.isEmpty(); }
    public java.util.Collection<String> getErrorMessages() { return myMessages; }
    public java.util.Map<String, String> getErrors() { return myErrors; }
    public java.util.Set<Reason> getReasons() { return myReasons; }
    public String toString() { return "Errors: " + myErrors + "\nError Messages: " + myMessages; }
}
