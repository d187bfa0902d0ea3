/*
 * Holds a scheduling mode, nullable because it is boxed, and an override flag, with a readable
 * toString.
 */
package com.almworks.structure.gantt.rest.data.change;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class RestSchedulingModeState {
  public Integer mode;
  public boolean override;

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("mode", mode)
        .append("override", override)
        .toString();
  }
}
