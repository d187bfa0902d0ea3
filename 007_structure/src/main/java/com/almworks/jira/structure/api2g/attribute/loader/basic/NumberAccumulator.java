/*
 * Accumulates a sum of mixed Number values, such as 2 and 1.5. It stays in exact long arithmetic
 * until a non-integral value arrives, and then reports the double sum from that point on.
 */
package com.almworks.jira.structure.api2g.attribute.loader.basic;

import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;

public class NumberAccumulator {
  private long myLongValue;
  private double myDoubleValue;
  private boolean myDefined;
  private boolean myFloating;

  public void add(Number value) {
    addMultiply(value, 1);
  }

  public void remove(Number value) {
    addMultiply(value, -1);
  }

  public void removeMultiply(Number value, int count) {
    addMultiply(value, -count);
  }

  /**
   * A null value is skipped and does not mark the sum as defined. The count scales the value, and
   * a negative count subtracts it.
   */
  public void addMultiply(Number value, int count) {
    if (value == null)
      return;
    myDefined = true;
    double dv = value.doubleValue();
    long lv = value.longValue();
    // The value is integral when its double and long forms compare equal, so 3.0 counts as
    // integral and 1.5 does not.
    boolean integral = dv == lv;
    if (!integral && !myFloating) {
      myFloating = true;
      // The long sum can be discarded here because the double sum has been kept for every value.
      // Once floating, the accumulator never goes back to long mode.
      myLongValue = 0;
    }
    // For add(2) followed by add(1.5), the double sum goes 2 then 3.5, and toValue returns 3.5.
    myDoubleValue += dv * count;
    if (!myFloating)
      myLongValue += lv * count;
  }

  public AttributeValue<Number> toValue() {
    if (!myDefined)
      return AttributeValue.undefined();
    return myFloating ? AttributeValue.of((Number)myDoubleValue) : AttributeValue.of((Number)myLongValue);
  }

  @Override
  public String toString() {
    String val = !myDefined ? "" : myFloating ? "double:" + myDoubleValue : "long:" + myLongValue;
    return "NumberAccumulator[" + val + ']';
  }
}
