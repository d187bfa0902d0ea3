/*
 * Carries either a computed value or an I18nText error, so callers can chain steps with map and
 * flatMap and let an error skip the remaining steps. fold collapses the result into one type by
 * choosing a branch.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.I18nText;

import java.util.function.Function;

/**
 * Simple logic specific monadic type that represents value that can be computed successfully ({@link ValueResponse}) or
 * represents an error ({@link ErrorResponse}).
 *
 * @param <T> Response value type.
 */
public interface Response<T> {
  // constructors

  /**
   * See {@link Response.ErrorResponse}
   */
  static <T> Response<T> error(I18nText error) {
    return new ErrorResponse<>(error);
  }

  /**
   * See {@link Response.ErrorResponse}
   */
  static <T> Response<T> error(String message, Object... parameters) {
    // The message and parameters are wrapped into a new I18nText.
    return new ErrorResponse<>(new I18nText(message, parameters));
  }

  /**
   * See {@link Response.ValueResponse}
   */
  static <T> Response<T> value(T value) {
    // A null value is allowed and still counts as success, since isError is false.
    return new ValueResponse<>(value);
  }

  // properties

  T getValue();

  I18nText getError();

  boolean isError();

  // operations

  default <R> Response<R> flatMap(Function<? super T, Response<R>> f) {
    // On error, f is never called and the same error is rewrapped in a new ErrorResponse. Any
    // value the error carried is dropped.
    return isError() ? error(getError()) : f.apply(getValue());
  }

  default <R> Response<R> map(Function<? super T, ? extends R> f) {
    return isError() ? error(getError()) : value(f.apply(getValue()));
  }

  /**
   * Exactly one of the two functions runs, chosen only by isError.
   */
  default <R> R fold(Function<? super T, ? extends R> onValue, Function<? super I18nText, ? extends R> onError) {
    return isError() ? onError.apply(getError()) : onValue.apply(getValue());
  }

  // implementation

  /**
   * Represents Response with value.
   *
   * @param <T> response value type.
   */
  class ValueResponse<T> implements Response<T> {
    private final T myValue;

    public ValueResponse(T value) {
      myValue = value;
    }

    @Override
    public T getValue() {
      return myValue;
    }

    @Override
    public I18nText getError() {
      return null;
    }

    @Override
    public boolean isError() {
      return false;
    }
  }

  class ErrorResponse<T> implements Response<T> {
    private final I18nText myError;

    public ErrorResponse(I18nText error) {
      myError = error;
    }

    @Override
    public T getValue() {
      // Error responses carry no value.
      return null;
    }

    @Override
    public I18nText getError() {
      return myError;
    }

    @Override
    public boolean isError() {
      return true;
    }
  }

  /**
   * Reports isError true while still holding a value. The default map, flatMap and fold treat it
   * as an error, so that value is reachable only through getValue.
   */
  class ErrorWithValueResponse<T> implements Response<T> {
    private final T myValue;
    private final I18nText myError;

    public ErrorWithValueResponse(T value, I18nText error) {
      myValue = value;
      myError = error;
    }

    @Override
    public T getValue() {
      return myValue;
    }

    @Override
    public I18nText getError() {
      return myError;
    }

    @Override
    public boolean isError() {
      return true;
    }
  }
}
