package com.almworks.jira.structure.expr.value;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * A number; booleans are the numbers 0 and 1.
 */
public class NumberExprValue extends ExprValue {
  public static final NumberExprValue FALSE = new NumberExprValue(BigDecimal.ZERO);
  public static final NumberExprValue TRUE = new NumberExprValue(BigDecimal.ONE);

  @NotNull private final BigDecimal myNumber;

  public NumberExprValue(@NotNull BigDecimal number) {
    myNumber = number;
  }

  @NotNull
  public BigDecimal getNumber() {
    return myNumber;
  }

  /**
   * Any number equal to zero is falsy, whatever its scale.
   */
  @Override
  public boolean isFalsy() {
    return myNumber.compareTo(BigDecimal.ZERO) == 0;
  }

  @NotNull
  @Override
  public BigDecimal toNumberValue() {
    return myNumber;
  }

  @NotNull
  @Override
  public String toStringValue() {
    // Trailing zeros are dropped and no exponent is written: 1.50 gives "1.5", 1E+3 gives "1000".
    return myNumber.stripTrailingZeros().toPlainString();
  }

  @Override
  public <T> T accept(ExprValueVisitor<T> visitor) {
    return visitor.visitNumber(this);
  }

  @Override
  public String toString() {
    return toStringValue();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // compareTo ignores scale, so 2.0 equals 2; hashCode strips trailing zeros so equal numbers
    // hash alike.
    return myNumber.compareTo(((NumberExprValue) o).myNumber) == 0;
  }

  @Override
  public int hashCode() {
    return myNumber.stripTrailingZeros().hashCode();
  }
}
