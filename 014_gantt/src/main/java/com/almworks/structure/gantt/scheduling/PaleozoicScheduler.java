package com.almworks.structure.gantt.scheduling;

import com.almworks.structure.gantt.calendar.ByPassingScheduler;

import java.time.ZoneOffset;

/**
 * Plain time for dates too far from the present for a calendar index to reach ("paleozoic" dates):
 * an estimate is spent as elapsed time.
 */
public class PaleozoicScheduler extends ByPassingScheduler {
  public PaleozoicScheduler() {
    // UTC has no offset changes, so plain time is never shifted by daylight saving.
    super(ZoneOffset.UTC);
  }
}
