/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection {
  private final Map<String, String> myErrors = new LinkedHashMap<>();
  private final List<String> myMessages = new ArrayList<>();

  public void addError(String field, String message) {
    myErrors.put(field, message);
  }

  public void addErrorMessage(String message) {
    myMessages.add(message);
  }

  public void addErrorCollection(ErrorCollection errors) {
    myErrors.putAll(errors.getErrors());
    myMessages.addAll(errors.getErrorMessages());
    myReasons.addAll(errors.getReasons());
  }

  public Map<String, String> getErrors() {
    return myErrors;
  }

  public Collection<String> getErrorMessages() {
    return myMessages;
  }

  public boolean hasAnyErrors() {
    return !myErrors.isEmpty() || !myMessages.isEmpty();
  }

  @Override
  public String toString() {
    return "errors " + myErrors + " messages " + myMessages;
  }
    private final java.util.Set<Reason> myReasons = new java.util.HashSet<>();
    public void addReason(Reason reason) { myReasons.add(reason); }
    public java.util.Set<Reason> getReasons() { return myReasons; }
}
