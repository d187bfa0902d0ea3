package com.almworks.structure.pages;

import com.almworks.structure.pages.error.ConfluenceBaseError;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of a request to Confluence: either the parsed response or the error that took its place.
 */
public class ConfluenceResponse<T> {
  private final T myResponse;
  private final ConfluenceBaseError myError;

  private ConfluenceResponse(T response, ConfluenceBaseError error) {
    myResponse = response;
    myError = error;
  }

  public static <T> ConfluenceResponse<T> ok(T response) {
    return new ConfluenceResponse<>(response, null);
  }

  /**
   * The error must not be null, or the response would read as ok.
   */
  public static <T> ConfluenceResponse<T> error(@NotNull ConfluenceBaseError error) {
    return new ConfluenceResponse<>(null, error);
  }

  /**
   * Success is judged by the error alone. So ok(null) counts as success with a null response, and
   * getResponse must only be trusted after isOk.
   */
  public boolean isOk() {
    return myError == null;
  }

  public T getResponse() {
    return myResponse;
  }

  public ConfluenceBaseError getError() {
    return myError;
  }

  @Override
  public String toString() {
    return isOk() ? "ok: " + myResponse : "error: " + myError;
  }
}
