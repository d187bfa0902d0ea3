/*
 * Runtime exception carrying a message key and the offending attribute spec; the exception text
 * embeds the spec's string form.
 */
package com.almworks.structure.gantt.config;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.atlassian.annotations.PublicApi;

/**
 * Thrown when an attribute spec is incorrect
 */
@PublicApi
public class IncorrectAttributeException extends RuntimeException {

  private final String myMesageKey;
  private final AttributeSpec<?> myFieldSpec;

  public IncorrectAttributeException(String mesageKey, AttributeSpec<?> fieldSpec) {
    super(String.format("Incorrect attribute: %s", fieldSpec));
    myMesageKey = mesageKey;
    myFieldSpec = fieldSpec;
  }

  public String getMessageKey() {
    return myMesageKey;
  }

  /**
   * Needs a non-null spec, since it calls toString on the stored spec.
   */
  public String getFieldSpec() {
    return myFieldSpec.toString();
  }
}
