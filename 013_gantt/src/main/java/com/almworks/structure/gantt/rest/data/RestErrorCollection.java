/*
 * Converts a Jira ErrorCollection, or a single message, into a REST-serializable pair of per-field
 * errors and general messages.
 */
package com.almworks.structure.gantt.rest.data;

import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class RestErrorCollection {
  public Collection<RestFieldError> errors;
  public Collection<String> errorMessages;

  @NotNull
  public static RestErrorCollection of(@NotNull ErrorCollection ec) {
    RestErrorCollection rec = new RestErrorCollection();
    // Each map entry becomes one RestFieldError, in the map's iteration order.
    rec.errors = ec.getErrors().entrySet().stream().map(RestFieldError::of).collect(Collectors.toList());
    // Copied into a new list, so the result does not hold the collection returned by the
    // ErrorCollection.
    rec.errorMessages = new ArrayList<>(ec.getErrorMessages());
    return rec;
  }

  @NotNull
  public static RestErrorCollection of(@NotNull String errorMessage) {
    RestErrorCollection rec = new RestErrorCollection();
    // Set to an empty list rather than left null, so both fields are present in this variant.
    rec.errors = Collections.emptyList();
    rec.errorMessages = Collections.singletonList(errorMessage);
    return rec;
  }

  /**
   * A flat field/message pair built from one entry of the error map.
   */
  public static class RestFieldError {
    public String field;
    public String error;

    @NotNull
    public static RestFieldError of(@NotNull Map.Entry<String, String> e) {
      RestFieldError err = new RestFieldError();
      err.field = e.getKey();
      err.error = e.getValue();
      return err;
    }
  }
}
