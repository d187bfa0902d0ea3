/*
 * Checked exception raised when an attribute loader fails, carrying the spec of that attribute;
 * the distinct sum loader catches it and returns an error value.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

public class LoaderFailureException extends Exception {
  /**
   * May be null, since both constructors store the argument without checking it.
   */
  private final AttributeSpec<?> myAttributeSpec;

  public <T> LoaderFailureException(String message, AttributeSpec<?> attributeSpec) {
    super(message);
    myAttributeSpec = attributeSpec;
  }

  public <T> LoaderFailureException(String message, AttributeSpec<?> attributeSpec, Throwable cause) {
    super(message, cause);
    myAttributeSpec = attributeSpec;
  }

  public AttributeSpec<?> getAttributeSpec() {
    return myAttributeSpec;
  }
}
