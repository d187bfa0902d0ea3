/*
 * Passes an argument through a wrapped function and maps the numeric result to add + scale *
 * value, clamped to the range from min to max. A null result from the function gives null instead
 * of a clamped number. equals and hashCode cover the function and all four constants, so two
 * instances built from equal parts compare equal.
 */
package com.almworks.jira.structure.services.columns;

import com.almworks.jira.structure.util.La;
import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

final class ScaleAndClamp<T> extends La<T, Double> {
  @NotNull
  private final Function<? super T, ? extends Number> myFunction;
  private final double myScale;
  private final double myAdd;
  private final double myMin;
  private final double myMax;

  /**
   * The arguments come in the order add, then scale, which differs from the field order.
   */
  public ScaleAndClamp(@NotNull Function<? super T, ? extends Number> function, double add, double scale, double min, double max) {
    myFunction = function;
    myScale = scale;
    myAdd = add;
    myMin = min;
    myMax = max;
  }

  @Override
  public Double la(T argument) {
    Number fieldValue = myFunction.apply(argument);
    if (fieldValue != null) {
      double value = fieldValue.doubleValue();
      // For example, with add 0, scale 0.01, min 0 and max 1, a value of 150 gives 1.5, which is
      // clamped to 1. The upper bound is applied last, so if min exceeds max the result is always
      // max.
      return Math.min(Math.max(myAdd + myScale * value, myMin), myMax);
    } else
      return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ScaleAndClamp that = (ScaleAndClamp) o;

    if (Double.compare(that.myAdd, myAdd) != 0) return false;
    if (Double.compare(that.myMax, myMax) != 0) return false;
    if (Double.compare(that.myMin, myMin) != 0) return false;
    if (Double.compare(that.myScale, myScale) != 0) return false;
    if (!myFunction.equals(that.myFunction)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    result = myFunction.hashCode();
    temp = Double.doubleToLongBits(myScale);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(myAdd);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(myMin);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(myMax);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }
}
