/*
 * Holds the rules for one macro parameter: its name, whether it is required, a default, a validity
 * predicate and a correction function. Being required only matters for a missing (null) value;
 * every non-null value is judged by the predicate alone.
 */
package com.almworks.structure.confluence.macro;

import java.util.function.Function;
import java.util.function.Predicate;

public class StructureMacroParameter {
  private final String myName;
  private final boolean myRequired;
  private final String myDefaultValue;
  private final Predicate<String> myValidation;
  private final Function<String, String> myCorrection;

  /**
   * Name-only form: the parameter is optional, any value passes and there is no default.
   */
  public StructureMacroParameter(String name) {
    this(name, false, x -> true);
  }

  /**
   * No default value, and the correction returns its input unchanged.
   */
  public StructureMacroParameter(String name, boolean required, Predicate<String> validation) {
    this(name, required, null, validation, Function.identity());
  }

  public StructureMacroParameter(String name, boolean required, String defaultValue, Predicate<String> validation, Function<String, String> correction) {
    myName = name;
    myRequired = required;
    myDefaultValue = defaultValue;
    myValidation = validation;
    myCorrection = correction;
  }

  /**
   * Null is valid exactly when the parameter is optional, so a missing required "applink" gives
   * false without running the predicate.
   */
  public boolean isValid(String s) {
    if (s == null) {
      return !myRequired;
    }
    return myValidation.test(s);
  }

  /**
   * Applies the correction with no validity check of its own, so the caller picks the order.
   */
  public String correct(String s) {
    return myCorrection.apply(s);
  }

  public String getName() {
    return myName;
  }

  public String getDefaultValue() {
    return myDefaultValue;
  }
}
