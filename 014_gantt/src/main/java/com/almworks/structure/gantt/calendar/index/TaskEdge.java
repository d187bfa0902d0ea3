package com.almworks.structure.gantt.calendar.index;

/**
 * The edge of a task that a scheduled moment stands for. A start is placed where work can begin, so
 * work that ends exactly at the end of a working range puts the start at the next range; a finish is
 * placed where the work ends, so it may end exactly at the end of a range.
 */
public enum TaskEdge {
  /**
   * Forward or backward alike; see IndexUtils.isEnough.
   */
  START,
  FINISH
}
