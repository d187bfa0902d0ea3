/*
 * Unchecked exception for a custom field that cannot be found, carrying a caller-supplied message
 * key and the attribute spec that was looked up.
 */
package com.almworks.structure.gantt.config;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import static java.lang.String.format;

public class CustomFieldNotFoundException extends RuntimeException {
  private final String myMesageKey;
  private final AttributeSpec<?> myFieldSpec;

  public CustomFieldNotFoundException(String mesageKey, AttributeSpec<?> fieldSpec) {
    // The fixed English message embeds the spec's toString form.
    super(format("Cannot find custom field: %s", fieldSpec));
    myMesageKey = mesageKey;
    myFieldSpec = fieldSpec;
  }

  public String getMessageKey() {
    return myMesageKey;
  }

  /**
   * Returns the spec's text rather than the spec object.
   */
  public String getFieldSpec() {
    return myFieldSpec.toString();
  }
}
