package com.almworks.jira.structure.services2g.attribute;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when it is impossible to provide an attribute.
 */
class AttributeProvisionException extends Exception {
  // attribute spec sequence:
  // [requested,...,required,required,required,required,..,required,broken].
  // size >= 1
  // in case of a cycled dependency: [...,same,...,same]
  private final List<AttributeSpec<?>> myDependencyTrace;

  public AttributeProvisionException(String message, List<AttributeSpec<?>> dependencyTrace) {
    super(message);
    // Copied so later changes to the caller's stack list do not alter the trace kept here.
    myDependencyTrace = new ArrayList<>(dependencyTrace);
  }

  public List<AttributeSpec<?>> getDependencyTrace() {
    return myDependencyTrace;
  }
}
