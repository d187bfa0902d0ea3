package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A string; whitespace-only strings are falsy.
 */
public class StringExprValue extends ExprValue {
  @NotNull private final String myString;

  public StringExprValue(@NotNull String string) {
    myString = string;
  }

  @NotNull
  public String getString() {
    return myString;
  }

  @Override
  public boolean isFalsy() {
    // trim drops every character up to U+0020, so "", "  " and "\t\n" are all falsy.
    return myString.trim().isEmpty();
  }

  @Nullable
  @Override
  public BigDecimal toNumberValue() {
    // May answer null, so callers must handle a string that gives no number.
    return ExprExecutorUtil.convertStringToNumber(myString);
  }

  @NotNull
  @Override
  public String toStringValue() {
    return myString;
  }

  /**
   * Writes the string as a quoted literal; backslashes are escaped before quotes, so a"b\c gives
   * "a\"b\\c".
   */
  public void toStringBuilder(StringBuilder builder) {
    // Backslashes are doubled first so that the backslashes added before quotes are not doubled
    // again.
    builder.append('"').append(myString.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
  }

  @Override
  public <T> T accept(ExprValueVisitor<T> visitor) {
    return visitor.visitString(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return myString.equals(((StringExprValue) o).myString);
  }

  @Override
  public int hashCode() {
    return myString.hashCode();
  }
}
