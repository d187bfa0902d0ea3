/*
 * Declares a two-constant enum, FORWARD and BACKWARD, with no behavior of its own.
 */
package com.almworks.structure.gantt.calendar;

public enum SchedulingDirection
{
  FORWARD, BACKWARD;
}
