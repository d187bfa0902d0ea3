/*
 * Checked exception that records the chain of attribute specs involved when provisioning failed;
 * the constructor copies the given trace, so later edits to the caller's list are not seen.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.ArrayList;
import java.util.List;

class AttributeProvisionException extends Exception {
  private final List<AttributeSpec<?>> myDependencyTrace;

  public AttributeProvisionException(String message, List<AttributeSpec<?>> dependencyTrace) {
    super(message);
    myDependencyTrace = new ArrayList<AttributeSpec<?>>(dependencyTrace);
  }

  public List<AttributeSpec<?>> getDependencyTrace() {
    return myDependencyTrace;
  }
}
