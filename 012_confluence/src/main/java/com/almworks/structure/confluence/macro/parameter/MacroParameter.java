/*
 * Describes one named macro parameter: whether it is required, its default, a predicate that
 * validates raw values and a function that corrects them. The shorter constructors fill in a null
 * default, identity correction and, for the name-only form, an optional parameter that accepts any
 * value.
 */
package com.almworks.structure.confluence.macro.parameter;

import java.util.function.Function;
import java.util.function.Predicate;

public class MacroParameter {
  private final String myName;
  private final boolean myRequired;
  private final String myDefaultValue;
  private final Predicate<String> myValidation;
  private final Function<String, String> myCorrection;

  public MacroParameter(String name) {
    this(name, false, x -> true);
  }

  public MacroParameter(String name, boolean required, Predicate<String> validation) {
    this(name, required, null, validation, Function.identity());
  }

  public MacroParameter(
      String name,
      boolean required,
      String defaultValue,
      Predicate<String> validation,
      Function<String, String> correction
  ) {
    myName = name;
    myRequired = required;
    myDefaultValue = defaultValue;
    myValidation = validation;
    myCorrection = correction;
  }

  /**
   * A missing value passes only when the parameter is optional; non-null values go to the
   * predicate.
   */
  public boolean isValid(String value) {
    if (value == null) {
      return !myRequired;
    }
    return myValidation.test(value);
  }

  /**
   * No null check is made, so callers must pass a value the correction function can handle.
   */
  public String correct(String value) {
    return myCorrection.apply(value);
  }

  public String getName() {
    return myName;
  }

  public String getDefaultValue() {
    return myDefaultValue;
  }
}
