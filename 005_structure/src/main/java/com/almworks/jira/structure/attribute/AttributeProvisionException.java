package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.ArrayList;
import java.util.List;

public class AttributeProvisionException extends Exception {
  private final List<AttributeSpec<?>> myDependencyTrace;
  private boolean myDependencyProblem;

  public AttributeProvisionException(String message, List<AttributeSpec<?>> dependencyTrace) {
    super(message);
    // Copies the list, so later changes to the caller's list do not change the trace kept here.
    myDependencyTrace = new ArrayList<>(dependencyTrace);
  }

  /**
   * dependencyProblem: the attribute cannot be assembled because of its dependencies themselves (a
   * cycle, a dependency tree over the size limit) rather than for want of a loader.
   */
  public AttributeProvisionException(String message, List<AttributeSpec<?>> dependencyTrace, boolean dependencyProblem) {
    this(message, dependencyTrace);
    myDependencyProblem = dependencyProblem;
  }

  public List<AttributeSpec<?>> getDependencyTrace() {
    return myDependencyTrace;
  }
}
