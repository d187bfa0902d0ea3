package com.almworks.jira.structure.api.effector;

import com.almworks.jira.structure.api.util.I18nText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What an effector answers when asked for its function: the function, or the errors that prevent
 * it from working with the given parameters.
 */
public abstract class EffectorFunctionResponse {
  /**
   * Private, so Valid and Errors are the only subclasses; callers tell the outcome apart with
   * instanceof.
   */
  private EffectorFunctionResponse() {}

  @NotNull
  public static EffectorFunctionResponse valid(@NotNull EffectorFunction function) {
    return new Valid(function);
  }

  @NotNull
  public static EffectorFunctionResponse errors(@NotNull List<I18nText> errors) {
    return new Errors(errors);
  }

  @NotNull
  public static EffectorFunctionResponse error(@NotNull I18nText error) {
    return new Errors(Collections.singletonList(error));
  }

  @NotNull
  public static EffectorFunctionResponse error(@NotNull String i18nKey, Object... arguments) {
    // Shortcut building a single I18nText from the key and arguments.
    return error(new I18nText(i18nKey, arguments));
  }

  public static final class Valid extends EffectorFunctionResponse {
    private final EffectorFunction myFunction;

    private Valid(EffectorFunction function) {
      myFunction = function;
    }

    @NotNull
    public EffectorFunction getEffectorFunction() {
      return myFunction;
    }
  }

  public static final class Errors extends EffectorFunctionResponse {
    private final List<I18nText> myErrors;

    private Errors(List<I18nText> errors) {
      // The list is copied, so later changes to the caller's list do not show. An empty list still
      // gives an Errors response.
      myErrors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    @NotNull
    public List<I18nText> getErrors() {
      return myErrors;
    }
  }
}
