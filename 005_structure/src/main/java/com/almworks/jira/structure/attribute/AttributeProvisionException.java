package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.ArrayList;
import java.util.List;

public class AttributeProvisionException extends Exception {
  private final List<AttributeSpec<?>> myDependencyTrace;

  public AttributeProvisionException(String message, List<AttributeSpec<?>> dependencyTrace) {
    super(message);
    // Copies the list, so later changes to the caller's list do not change the trace kept here.
    myDependencyTrace = new ArrayList<>(dependencyTrace);
  }

  public List<AttributeSpec<?>> getDependencyTrace() {
    return myDependencyTrace;
  }
}
