package com.almworks.structure.gantt.calendar.weighed;

/**
 * Collection of useful method to work with capacity ranges
 */
public final class Weights {
  /**
   * Maximum weight value
   */
  public static final int MAX_WEIGHT = 100;

  private Weights() {
    //do nothing
  }

  /**
   * Converts double weights to integer units (parts from 0 to 100)
   *
   * @param value double value of weight, normal is from 0.0 to 1.0
   * @return integer value from 0 to 100
   */
  public static int toWeighed(final double value) {
    // Rounds half up, so 0.125 gives 13 and 0.124 gives 12; values outside 0..1 are not clamped,
    // 1.5 gives 150.
    return (int) Math.round(value * MAX_WEIGHT);
  }

  /**
   * Calculates weight double value from integer one.
   *
   * @param weight integer value of weight, can be from 0 to 100
   * @return double value of weight
   */
  public static double fromWeighed(final int weight) {
    // Exact inverse only for multiples of 0.01; 37 gives 0.37.
    return weight / (double) MAX_WEIGHT;
  }
}
