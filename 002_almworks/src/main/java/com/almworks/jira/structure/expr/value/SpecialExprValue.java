/*
 * Represents undefined and the expression error kinds as one class that is told apart by an
 * integer code. Code 0 is UNDEFINED and every other code is an error, so isUndefined and isError
 * are always opposites. The constructor is package-private, so the constants here are the shared
 * instances, but equals and hashCode compare only the code. Any value of this class is falsy, acts
 * as an empty array and flattens to nothing. accept sends code 0 to visitUndefined and every other
 * code to visitError.
 */
package com.almworks.jira.structure.expr.value;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class SpecialExprValue extends ExprValue {
  /**
   * Only this constant has code 0, the code that isUndefined tests for.
   */
  public static final SpecialExprValue UNDEFINED = new SpecialExprValue(0);

  public static final SpecialExprValue PARSE_ERROR = new SpecialExprValue(1);
  public static final SpecialExprValue UNKNOWN_FUNCTION = new SpecialExprValue(2);
  public static final SpecialExprValue INVALID_ARGUMENT_COUNT = new SpecialExprValue(3);
  public static final SpecialExprValue ARITHMETIC_ERROR = new SpecialExprValue(4);
  public static final SpecialExprValue ATTRIBUTE_ERROR = new SpecialExprValue(5);
  public static final SpecialExprValue FUNCTION_EXECUTION_ERROR = new SpecialExprValue(6);
  public static final SpecialExprValue VALUE_TYPE_ERROR = new SpecialExprValue(7);
  public static final SpecialExprValue MALFORMED_REGEX_ERROR = new SpecialExprValue(8);
  public static final SpecialExprValue INTERNAL_ERROR = new SpecialExprValue(9);
  public static final SpecialExprValue INVALID_VALUE_ERROR = new SpecialExprValue(10);
  public static final SpecialExprValue AGGREGATION_ERROR = new SpecialExprValue(11);
  public static final SpecialExprValue HIGH_LOAD_ERROR = new SpecialExprValue(12);
  public static final SpecialExprValue ARRAY_LIMIT_ERROR = new SpecialExprValue(13);

  /**
   * 0 means undefined. Any non-zero code is an error, and the debug visitor prints it as
   * error(code).
   */
  private final int myErrorCode;

  SpecialExprValue(int errorCode) {
    myErrorCode = errorCode;
  }

  @Override
  public boolean isUndefined() {
    return myErrorCode == 0;
  }

  @Override
  public boolean isError() {
    return myErrorCode != 0;
  }

  public int getErrorCode() {
    return myErrorCode;
  }

  @Override
  public boolean isFalsy() {
    return true;
  }

  @Override
  @NotNull
  public List<ExprValue> toArrayValue() {
    // An error or undefined used as a list gives no elements instead of failing.
    return Collections.emptyList();
  }

  @Override
  public Stream<ExprValue> recursiveFlattenAndCompact() {
    return Stream.empty();
  }

  @Override
  public <T> T accept(ExprValueVisitor<T> visitor) {
    // Visitors never see undefined through visitError. This lets them treat the two cases
    // differently.
    return isUndefined() ? visitor.visitUndefined() : visitor.visitError(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SpecialExprValue that = (SpecialExprValue) o;
    // Equality uses the code alone, so a new instance with code 7 equals VALUE_TYPE_ERROR.
    return myErrorCode == that.myErrorCode;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myErrorCode);
  }
}
